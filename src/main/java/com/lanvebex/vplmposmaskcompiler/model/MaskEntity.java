/*
 * Models one entity of a mask: a name-sorted map of MaskAttr objects, a map of MaskFunction
 * objects keyed by lower-cased function name, and the dictionary type, extension or relation it is
 * bound to. Attributes are created from dictionary attributes or volatiles, and functions are
 * fetched or created by name. Dictionary lookups go to whichever binding is set, type first.
 * copyFrom merges another entity's attributes and functions into this one, and write emits a
 * header line followed by all attributes and then all functions, each in sorted order.
 */
package com.lanvebex.vplmposmaskcompiler.model;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseObject;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryIdentifierSet;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryRelationType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryExtension;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryType;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryVolatile;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import matrix.db.Context;

public class MaskEntity extends MaskNamedObject
{
   private TreeMap _attributes;

   private TreeMap _functions;
   private IVPLMCoreDictionaryType _dicEntity;
   private IVPLMCoreDictionaryExtensionType _dicExtension;
   private IVPLMCoreDictionaryRelationType _dicRelation;

   private boolean _bError;
   private boolean _bInherits;

   /**
    * Passed as-is to every dictionary call below; init sets it to null.
    */
   private Context _context;

   // maps lower-case function names to their display names
   private static HashMap _ghFunctionMap;
   
   private void init()
   {
      _bError = false;
      _bInherits = false;
      _context = null;
      
      _attributes = new TreeMap();
      _functions = new TreeMap();
      _dicEntity = null;
      _dicExtension = null;
      _dicRelation = null;

      // The function-name table is static, so it is filled on the first construction and reused by
      // every later entity.
      if( _ghFunctionMap == null )
      {
         _ghFunctionMap = new HashMap();
         _ghFunctionMap.put("create","Create");
         _ghFunctionMap.put("query", "Query");
         _ghFunctionMap.put("ezquery","EZQuery");
         _ghFunctionMap.put("write","Write");
         _ghFunctionMap.put("read","Read");
         _ghFunctionMap.put("tree","Tree");
         _ghFunctionMap.put("list","List");
      }
   }

   public MaskEntity(String s)
   {
      super(s);
      init();
   }

   public MaskEntity(String s, boolean bInherits)
   {
      super(s);
      init();
      _bInherits = bInherits;
   }


   /**
   * adds a MaskAttr to the entity.
   * @param dicAttr IVPLMCoreDictionaryAttribute
   * @return MaskAttr
   */
   public MaskAttr addAttribute(IVPLMCoreDictionaryAttribute dicAttr)
   {
      MaskAttr mAttr = null;

      if (dicAttr == null)
         return null;

      String name;
      // Stored under the dictionary's name, replacing any attribute already held under that name.
      name = dicAttr.getName(_context);
      
      mAttr = new MaskAttr(name);

      if (mAttr != null)
      {
         mAttr.setDicAttribute(dicAttr);
         _attributes.put(name, mAttr);
      }
      return mAttr;
   }

   public MaskAttr addAttribute(IVPLMPublicDictionaryVolatile dicVol)
   {
      MaskAttr mAttr = null;

      if (dicVol == null)
         return null;

    
      String name;
      // Volatiles share the map used for core attributes, so a volatile and an attribute with the
      // same name replace each other.
      name = dicVol.getName(_context);
      mAttr = new MaskAttr(name);
      if (mAttr != null)
      {
        mAttr.setDicAttribute(dicVol);
        _attributes.put(name, mAttr);
      }

      return mAttr;
   }

   public MaskAttr getAttribute(String s)
   {
      return (MaskAttr) _attributes.get(s);
   }

   public TreeMap getAttributes()
   {
      return _attributes;
   }

   public MaskFunction addFunction( String s)
   {
      // Keys are always lower-cased; the display name comes from the fixed table or else is the
      // lower-cased input. Example: EZQUERY gives key ezquery and name EZQuery, while Custom gives
      // key and name custom.
      String fName = (String) _ghFunctionMap.get(s.toLowerCase());
      if( fName == null )
      {
        fName = s.toLowerCase();
      }
      MaskFunction function=null;
      // An existing function under the key is returned unchanged, so repeated calls in any casing
      // share one MaskFunction.
      if( _functions.containsKey( s.toLowerCase()))
        function = (MaskFunction) _functions.get(s.toLowerCase());
      else
      {
        function = new MaskFunction(fName);
        _functions.put( s.toLowerCase(), function);
      }
      
      return function;
   }

   public MaskFunction getFunction(String s)
   {
      // Lower-cases the lookup too, so this is case-insensitive like addFunction.
      return (MaskFunction) _functions.get( s.toLowerCase());
   }

   public TreeMap getFunctions()
   {
      return _functions;
   }

   public void setDicEntity(IVPLMCoreDictionaryType dicEntity)
   {
      _dicEntity = dicEntity;
   }

   public void setDicEntity(IVPLMCoreDictionaryRelationType dicRelation)
   {
      _dicRelation = dicRelation;
   }

   public void setDicEntity(IVPLMCoreDictionaryExtensionType dicExtension)
   {
      _dicExtension = dicExtension;
   }

   public IVPLMCoreDictionaryAttribute getDicAttribute(String s)
   {
      IVPLMCoreDictionaryAttribute dicAttr = null;

      // Only the first binding found is asked, in the order type, extension, relation; with none
      // bound the result is null.
      if (_dicEntity != null)
      {
         dicAttr = _dicEntity.getAttribute(_context, s);
      }
      else if (_dicExtension != null)
      {
         dicAttr = _dicExtension.getAttribute(_context, s);
      }
      else if (_dicRelation != null)
      {
         dicAttr = _dicRelation.getAttribute(_context, s);
      }
      return dicAttr;
   }

   public IVPLMCoreDictionaryBaseObject getDicEntity()
   {
      IVPLMCoreDictionaryBaseObject dicEnt = null;
      if (_dicEntity != null)
         dicEnt = _dicEntity;
      else if (_dicExtension != null)
         dicEnt = _dicExtension;
      else if (_dicRelation != null)
         dicEnt  = _dicRelation;
      
      return dicEnt;
   
   }

   public IVPLMPublicDictionaryVolatile getDicVolatile(String s)
   {
      IVPLMPublicDictionaryVolatile dicVol = null;

      // Volatiles come only from a type or an extension; an entity bound only to a relation gets
      // null.
      if (_dicEntity != null)
      {
         IVPLMPublicDictionaryType publicEnt = (IVPLMPublicDictionaryType) _dicEntity;
         if (publicEnt != null)
         
            dicVol = publicEnt.getVolatileImpl( _context, s );
            
      }
      else if (_dicExtension != null)
      {
         
         IVPLMPublicDictionaryExtension publicExt =  (IVPLMPublicDictionaryExtension ) _dicExtension;
         if (publicExt != null)
            dicVol = publicExt.getVolatileImpl(_context, s);
      }
      return dicVol;
   }

   public IVPLMCoreDictionaryIdentifierSet getIdentifierSet()
   {
      IVPLMCoreDictionaryIdentifierSet dicIdS= null;
      
      // Only a type binding yields an identifier set; otherwise null is returned.
      if(_dicEntity != null)
         dicIdS  = _dicEntity.getIdentifierSet(_context, true);
      
      return dicIdS;
    }

   public void copyFrom(MaskEntity mEnt)
   {
      String attrName;

      MaskAttr mNewAttr, mAttr;
      MaskFunction mNewFunction, mFunction;
     
      // Attributes are copied first so that the function attributes below can be linked by name to
      // these new copies; a same-named attribute already here is replaced.
      for (Iterator it = mEnt.getAttributes().values().iterator(); it.hasNext();)
      {
         mAttr = (MaskAttr) it.next();
         attrName = mAttr.getName();
      
         mNewAttr = new MaskAttr(mAttr);
         _attributes.put(attrName, mNewAttr);
      }

      for (Iterator it = mEnt.getFunctions().values().iterator() ; it.hasNext() ;)
      {
         mFunction = (MaskFunction) it.next();
        
         // addFunction merges into any existing function with the same lower-cased key; the stored
         // display name maps back to the same key, e.g. EZQuery to ezquery.
         mNewFunction = this.addFunction(mFunction.getName());
         
         for( Iterator itF = mFunction.getAttributes().iterator() ; itF.hasNext() ;)
         {
            MaskFunctionAttr atF = (MaskFunctionAttr) itF.next();
            attrName = atF.getName();
            // Each function attribute is re-linked to this entity's MaskAttr of the same name, or
            // to null if none exists here.
            mNewFunction.addAttribute(attrName, atF.isModifiable(), getAttribute(attrName));
         }
      }

   }

   public void setError()
   {
      _bError = true;
   }

   public boolean hasError()
   {
      return _bError;
   }

   public boolean inherits()
   {
      return _bInherits;
   }

   public void write(OutputStream os, boolean compact)
   {
      // The compact header is E|name, with |Y appended when the entity inherits; verbose writes
      // ENTITY name, plus @Inherits, between two dashed comment lines.
      if (compact)
         write(os, "E|" + getName()+ ((_bInherits)?  "|Y" : ""));
      else
      {
         write(os, "// --------------------------------------------------");
         write(os, "ENTITY " + getName() + ((_bInherits) ?  " @Inherits" : ""));
         write(os, "// --------------------------------------------------");
      }

      // Attributes come out sorted by name, then functions sorted by lower-cased key.
      writeAttributes(os, compact);
      writeFunctions(os, compact);
   }

   private void writeFunctions(OutputStream os, boolean compact)
   {
      if (_functions.size() > 0)
         for (Iterator it = _functions.values().iterator(); it.hasNext() ; )
            ((MaskFunction) it.next()).write(os, compact);
   }

   private void writeAttributes(OutputStream os, boolean compact)
   {
      if (_attributes.size() > 0)
      {
         for (Iterator it = _attributes.keySet().iterator(); it.hasNext() ;)
            ((MaskAttr) _attributes.get(it.next())).write(os, compact);
      }
   }
}
