/*
 * Models a mask package and keeps a static registry of all packages by name, so each name maps to
 * one shared instance created on first request. Packages form a tree through setParent, which
 * records the link on both sides, and getRootPackages returns those without a parent. Each package
 * also holds its entities, its log entries with running error, warning and fatal counts, the mask
 * URL, the dictionary modeler and a mask name.
 */
package com.lanvebex.vplmposmaskcompiler.model;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLogInfo;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class MaskPackage extends MaskNamedObject implements Comparable
{
   /**
    * Static and sorted by name, so getPackages and getRootPackages list packages in name order.
    */
   private static TreeMap _gPackages = new TreeMap();

   private MaskPackage _pParent;
   private TreeSet _lChildrenPackages;
   private URL _pMaskURL;
   private IVPLMCoreDictionaryModeler _dicModeler;

   private Vector _entities;
   private Vector _infos;

   private String _externalInfo;

   private String _maskName;

   private int _nbErrors;
   private int _nbFatals;
   private int _nbWarnings;

   public static MaskPackage getPackage( String sPackage ) throws IllegalArgumentException
   {
      
      // An empty name is rejected; an unknown name creates and registers a new package, while a
      // known one returns the same instance.
      if( sPackage.length() == 0)
         throw new IllegalArgumentException();
      
      MaskPackage pkg = (MaskPackage) _gPackages.get(sPackage);
      if( pkg == null )
      {
         pkg = new MaskPackage(sPackage);
         _gPackages.put(sPackage, pkg);
      }
      return pkg;
   }

   public static Collection getPackages()
   {
      return  _gPackages.values();
   }

   public static Vector getRootPackages()
   {
      Vector v = new Vector();
      MaskPackage pkg;
      for( Iterator it = _gPackages.values().iterator(); it.hasNext(); )
      {
         pkg = (MaskPackage) it.next();
         if( pkg.getParent() == null )
            v.add(pkg);
      }
      return v;
   }

   protected MaskPackage(String sPackage)
   {
      super(sPackage);
     
      _lChildrenPackages = new TreeSet();
      _pParent = null;
      _pMaskURL = null;
     
      _entities = new Vector();
      _infos = new Vector();
     
      _nbErrors = 0;
      _nbFatals = 0;
      _nbWarnings = 0;
      _externalInfo = null;
   }

   public void setParent(MaskPackage mP)
   {
      // A null parent is ignored and leaves any current parent in place.
      if( mP == null )
         return;
     
      _pParent = mP;
      // The child set is a TreeSet, so getChildIterator yields children ordered by compareTo, that
      // is by name.
      mP._lChildrenPackages.add(this);
   }

   public MaskPackage getParent()
   {
      return _pParent;
   }

   public void setExternalInfo(String s)
   {
      _externalInfo = s;
   }

   public String getExternalInfo()
   {
      return _externalInfo;
   }

   public void addEntity(MaskEntity mEnt)
   {
      _entities.add(mEnt);
   }

   public Vector getEntities()
   {
      return _entities;
   }

   public MaskEntity getEntity(String name)
   {
      MaskEntity mEnt = null;
     
      // Linear search by exact name; the first match wins, and null is returned when none matches.
      for( Iterator it = _entities.iterator(); it.hasNext(); )
         {
            mEnt = (MaskEntity) it.next();
            if( mEnt.getName().equals(name) )
               return mEnt;
         }
      return null;
   }

   public void addInfo(MaskCompilerLogInfo info)
   {
      _infos.add(info);
     
      // severities above info are counted as errors, warnings and fatals included
      if( info.getSeverity() > MaskCompilerLogInfo._INFO  )
      {
         _nbErrors++;
        
         if( info.getSeverity() == MaskCompilerLogInfo._WARNING )
            _nbWarnings++;
        
         if( info.getSeverity() == MaskCompilerLogInfo._FATAL )
            _nbFatals++;
      }
   }

   public Vector getInfos()
   {
      return _infos;
   }

   public int getNbErrors()
   {
      return _nbErrors;
   }

   public int getNbFatalErrors()
   {
      return _nbFatals;
   }

   public int getNbWarnings()
   {
      return _nbWarnings;
   }

   public void setMaskURL(URL url)
   {
      _pMaskURL = url;
   }

   public URL getMaskURL()
   {
      return _pMaskURL;
   }

   public Iterator getChildIterator()
   {
      return _lChildrenPackages.iterator();
   }

   /**
    * Compares by name only and casts the argument, so it must be a MaskPackage.
    */
   public int compareTo(Object obj)
   {
      return getName().compareTo(((MaskPackage) obj).getName());
   }

   public IVPLMCoreDictionaryModeler getModeler()
   {
      return _dicModeler;
   }

   public void setModeler(IVPLMCoreDictionaryModeler dicModeler)
   {
      _dicModeler = dicModeler;
   }

   public String getMaskName()
   {
      return _maskName;
   }

   public void setMaskName(String maskName)
   {
      // A null name leaves the stored mask name unchanged.
      if( maskName == null )
         return;
     
      // Everything from the first @ on is dropped: Mask@Site gives Mask, and @Site gives an empty
      // string.
      int iPos =  maskName.indexOf("@");
     
      if( iPos >= 0 )
         _maskName = maskName.substring(0, iPos);
      else
         _maskName = maskName;
   }
}
