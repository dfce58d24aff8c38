/*
 * Stand-in for the dictionary server's data: a dictionary read from a plain line file.
 *
 *   # comment
 *   MODELER <name>;<super modeler>;<kinds, e.g. Core,Top>
 *   TYPE <name>;<super type>
 *   EXTENSION <name>;<super extension>
 *   RELATION <name>;<super relation>
 *   ATTR <name>;<protection>;<editability>;<mandatory Y/N>;<authorized values v1,v2>;<property=value,...>
 *   VOLATILE <name>;<access mode>
 *
 * TYPE, EXTENSION and RELATION belong to the MODELER above them; ATTR and VOLATILE to the TYPE,
 * EXTENSION or RELATION above them. Trailing empty fields may be left off.
 */
package com.lanvebex.vplmsecurity.dictionary;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseObject;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryIdentifierSet;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryRelationType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryExtension;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryType;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryVolatile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class PLMDictionary implements IVPLMCoreDictionary {

	private final List<IVPLMCoreDictionaryModeler> _modelers = new ArrayList<>();
	private final Map<String, Entity> _types = new HashMap<>();
	private final Map<String, Entity> _extensions = new HashMap<>();
	private final Map<String, Entity> _relations = new HashMap<>();

	/**
	 * Reads and closes the stream.
	 * @throws IOException when it cannot be read, or a line is out of place or unknown.
	 */
	public static PLMDictionary read(InputStream is) throws IOException {
		PLMDictionary dic = new PLMDictionary();
		Modeler modeler = null;
		Entity entity = null;
		int nLine = 0;

		try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			for (String line; (line = br.readLine()) != null;) {
				nLine++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				int pos = line.indexOf(' ');
				String sCmd = (pos < 0) ? line : line.substring(0, pos);
				String[] f = Arrays.copyOf((pos < 0 ? "" : line.substring(pos + 1)).split(";", -1), 6);
				for (int i = 0; i < f.length; i++)
					f[i] = (f[i] == null) ? "" : f[i].trim();

				if (sCmd.equals("MODELER")) {
					modeler = new Modeler(f[0], f[1], Arrays.asList(f[2].split(",")));
					dic._modelers.add(modeler);
					entity = null;
				} else if (modeler != null && sCmd.equals("TYPE")) {
					entity = new Type(f[0], f[1], modeler, dic._types);
					modeler._types.put(f[0], entity);
				} else if (modeler != null && sCmd.equals("EXTENSION")) {
					entity = new Extension(f[0], f[1], modeler, dic._extensions);
					modeler._extensions.put(f[0], entity);
				} else if (modeler != null && sCmd.equals("RELATION")) {
					entity = new Relation(f[0], f[1], modeler, dic._relations);
					modeler._relations.add((Relation) entity);
				} else if (entity != null && sCmd.equals("ATTR")) {
					entity._attributes.put(f[0], new Attribute(f));
				} else if (entity != null && sCmd.equals("VOLATILE")) {
					entity._volatiles.put(f[0], new Volatile(f[0], f[1]));
				} else {
					throw new IOException("*** Dictionary line " + nLine + ": unexpected '" + line + "'");
				}
			}
		}
		return dic;
	}

	public List<IVPLMCoreDictionaryModeler> getModelers(Context context) {
		return _modelers;
	}

	public IVPLMCoreDictionaryRelationType getRelationType(Context context, String name) {
		return (Relation) _relations.get(name);
	}

	private static class Modeler implements IVPLMCoreDictionaryModeler {
		private final String _name;
		private final String _superName;
		private final List<String> _kinds;
		private final Map<String, Entity> _types = new HashMap<>();
		private final Map<String, Entity> _extensions = new HashMap<>();
		private final List<IVPLMCoreDictionaryRelationType> _relations = new ArrayList<>();

		Modeler(String name, String superName, List<String> kinds) {
			_name = name;
			_superName = superName;
			_kinds = kinds;
		}

		public String getName(Context context) {
			return _name;
		}

		public String getSuperModelerName(Context context) {
			return _superName;
		}

		public boolean isKindOfModelerType(Context context, String kind) {
			return _kinds.contains(kind);
		}

		public List<IVPLMCoreDictionaryRelationType> getRelationTypes(Context context) {
			return _relations;
		}

		public IVPLMCoreDictionaryType getType(Context context, String name) {
			return (Type) _types.get(name);
		}

		public IVPLMCoreDictionaryExtensionType getExtensionType(Context context, String name) {
			return (Extension) _extensions.get(name);
		}
	}

	/**
	 * A type, extension or relation. Its super is found by name among the dictionary's entities
	 * of the same kind; attributes and volatiles not declared here are looked up in the supers.
	 */
	private abstract static class Entity implements IVPLMCoreDictionaryBaseObject {
		private final String _name;
		protected final String _superName;
		private final Modeler _modeler;
		protected final Map<String, Entity> _kind;
		private final Map<String, Attribute> _attributes = new LinkedHashMap<>();
		private final Map<String, Volatile> _volatiles = new LinkedHashMap<>();

		Entity(String name, String superName, Modeler modeler, Map<String, Entity> kind) {
			_name = name;
			_superName = superName;
			_modeler = modeler;
			_kind = kind;
			kind.put(name, this);
		}

		public String getName(Context context) {
			return _name;
		}

		public IVPLMCoreDictionaryModeler getModeler(Context context) {
			return _modeler;
		}

		public IVPLMCoreDictionaryAttribute getAttribute(Context context, String name) {
			Entity superEntity = _kind.get(_superName);
			Attribute attr = _attributes.get(name);
			return (attr == null && superEntity != null) ? superEntity.getAttribute(context, name) : attr;
		}

		public IVPLMPublicDictionaryVolatile getVolatileImpl(Context context, String name) {
			Entity superEntity = _kind.get(_superName);
			Volatile vol = _volatiles.get(name);
			return (vol == null && superEntity != null) ? superEntity.getVolatileImpl(context, name) : vol;
		}
	}

	private static class Type extends Entity implements IVPLMCoreDictionaryType, IVPLMPublicDictionaryType {
		Type(String name, String superName, Modeler modeler, Map<String, Entity> kind) {
			super(name, superName, modeler, kind);
		}

		public IVPLMCoreDictionaryType getSuperType(Context context) {
			return (Type) _kind.get(_superName);
		}

		/**
		 * The file has no identifier sets.
		 */
		public IVPLMCoreDictionaryIdentifierSet getIdentifierSet(Context context, boolean inherited) {
			return null;
		}
	}

	private static class Extension extends Entity implements IVPLMCoreDictionaryExtensionType, IVPLMPublicDictionaryExtension {
		Extension(String name, String superName, Modeler modeler, Map<String, Entity> kind) {
			super(name, superName, modeler, kind);
		}

		public IVPLMCoreDictionaryExtensionType getSuperType(Context context) {
			return (Extension) _kind.get(_superName);
		}
	}

	private static class Relation extends Entity implements IVPLMCoreDictionaryRelationType {
		Relation(String name, String superName, Modeler modeler, Map<String, Entity> kind) {
			super(name, superName, modeler, kind);
		}

		public String getSuperName(Context context) {
			return _superName;
		}
	}

	/**
	 * Built from the fields of an ATTR line: name, protection, editability, mandatory Y/N,
	 * authorized values "v1,v2" and properties "p=v,p=v".
	 */
	private static class Attribute implements IVPLMCoreDictionaryAttribute {
		private final String[] _fields;
		private final List<String> _authorizedValues = new ArrayList<>();
		private final Map<String, String> _properties = new HashMap<>();

		Attribute(String[] fields) {
			_fields = fields;
			for (String v : fields[4].split(","))
				if (v.trim().length() > 0)
					_authorizedValues.add(v.trim());
			for (String p : fields[5].split(",")) {
				int pos = p.indexOf('=');
				if (pos > 0)
					_properties.put(p.substring(0, pos).trim(), p.substring(pos + 1).trim());
			}
		}

		public String getName(Context context) {
			return _fields[0];
		}

		public String getProtection(Context context) {
			return _fields[1];
		}

		public String getPLMClientEditability(Context context) {
			return _fields[2];
		}

		public boolean isMandatory(Context context) {
			return _fields[3].equalsIgnoreCase("Y");
		}

		public List<String> getAuthorizedValues(Context context) {
			return _authorizedValues;
		}

		public String getPropertyValue(Context context, String property) {
			return _properties.get(property);
		}
	}

	private static class Volatile implements IVPLMPublicDictionaryVolatile {
		private final String _name;
		private final String _accessMode;

		Volatile(String name, String accessMode) {
			_name = name;
			_accessMode = accessMode;
		}

		public String getName(Context context) {
			return _name;
		}

		public String getAccessMode(Context context) {
			return _accessMode;
		}
	}
}
