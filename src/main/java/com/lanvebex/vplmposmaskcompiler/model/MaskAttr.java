/*
 * Holds one attribute of a mask entity: its required and authorized-value flags, an optional
 * default value, its enumerated values and the dictionary object it came from. It writes itself as
 * text lines. write emits a header line in verbose or compact form, then one line per value.
 * Whether those value lines appear, and whether they are written as comment lines, depends on the
 * commented flag.
 */
package com.lanvebex.vplmposmaskcompiler.model;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryVolatile;

import java.io.OutputStream;

public class MaskAttr extends MaskNamedObject
{
   private boolean _required;
   private boolean _auth_val;
   private boolean _auth_val_commented;
   /**
    * Enumerated values in insertion order; addValue appends to this Vector and getAuthorizedValues
    * returns this same Vector.
    */
   private java.util.Vector _values;
   private String _def_val;
   private IVPLMCoreDictionaryAttribute _dicAttr;
   private IVPLMPublicDictionaryVolatile _dicVol;

   public MaskAttr(String s)
   {
      super(s);
      _required = false;
      _auth_val = false;
      _auth_val_commented=false;
      _def_val = null;
      _values = new java.util.Vector();
      _dicAttr = null;
      _dicVol = null;
   }

   /**
    * Copies each flag and reference; the values Vector is shared, not duplicated, so addValue on
    * either the copy or the source shows in both.
    */
   public MaskAttr(MaskAttr mAttr)
   {
      super(mAttr.getName());
      _required = mAttr._required;
      _auth_val = mAttr._auth_val;
      _auth_val_commented = mAttr._auth_val_commented;
      
      _def_val = mAttr._def_val;
      _dicAttr = mAttr._dicAttr;
      _dicVol = mAttr._dicVol;
      _values = mAttr._values;
   }

   public void setDicAttribute(IVPLMPublicDictionaryVolatile dicVol)
   {
      _dicVol = dicVol;
   }

   public void setDicAttribute(IVPLMCoreDictionaryAttribute dicAttr)
   {
      _dicAttr = dicAttr;
   }

   public IVPLMCoreDictionaryAttribute getDicAttribute()
   {
      return _dicAttr;
   }

   public IVPLMPublicDictionaryVolatile getDicVolatile()
   {
      return _dicVol;
   }

   public void setRequired(boolean b)
   {
      _required = b;
   }

   public boolean isRequired()
   {
      return _required;
   }

   public void setAuthorizedValue( boolean b )
   {
      _auth_val = b;
   }
   
   public void commentAuthorizedValue( boolean b )
   {
     _auth_val_commented = b;
   }

   public boolean isAuthorizedValue()
   {
      return _auth_val;
   }

   public void setDefaultValue(String s)
   {
      _def_val = s;
   }

   public String getDefaultValue()
   {
      return _def_val;
   }

   public void addValue(String s)
   {
      _values.add(s);
   }

   public java.util.Vector getAuthorizedValues()
   {
      return _values;
   }

   public void write(OutputStream os, boolean compact)
   {      
      // An attribute named V_ProjectApplicability writes nothing, neither its header nor its
      // values.
      if( "V_ProjectApplicability".equals(getName()))
         return;
      StringBuffer sb = new StringBuffer();

      if (compact)
         sb.append("a|");
      else
      {
         sb.append("ATTR ");
      }
      sb.append(getName());
      sb.append(getSeparator(compact));
      sb.append(booleanToString(_required));
      sb.append(getSeparator(compact));
      sb.append(booleanToString(_auth_val));

      // Example with name Title, required, not authorized and no default: verbose gives ATTR
      // Title;Y;N;$ and compact gives a|Title|Y|N, since the $ marker is written only in verbose
      // form.
      if (_def_val != null)
      {
         sb.append(getSeparator(compact));
         sb.append(_def_val);
      }
      else if (!compact)
         sb.append(";$");

      write(os, sb.toString());


      if (_values.size() > 0)
      {
        if( _auth_val_commented && !compact)
        {
          write(os,"// note: uncomment VALUEs below ONLY if you need to restrict the list of metadata enumerated values");
        }
        
         for (int i = 0; i < _values.size(); i++)
         {
         
           // Commented values become //VALUE lines in verbose mode and are left out entirely in
           // compact mode; otherwise each becomes v|x or VALUE x.
           if( _auth_val_commented )
           {
             if (!compact)
              write(os,"//VALUE " + _values.get(i) );
           }
           else
           {
            write(os,(compact ? "v|" : "VALUE ")+ _values.get(i) );
           }
         }
      }
   }
}
