/*
 * Represents one mask function and the attributes it exposes, kept by name in insertion order;
 * write emits a FUNC or m| line followed by one line per attribute in that order.
 */
package com.lanvebex.vplmposmaskcompiler.model;

import java.io.OutputStream;
import java.util.LinkedHashMap;

public class MaskFunction extends MaskNamedObject
{
   private LinkedHashMap _attributes;

   public MaskFunction(String s)
   {
      super(s);
      _attributes = new LinkedHashMap();
   }
  
  public MaskFunctionAttr addAttribute(String s, boolean bModify, MaskAttr mAttr)
  { 
      MaskFunctionAttr newAttr;
      newAttr = new MaskFunctionAttr(s, bModify, mAttr);
      
      // Re-adding a name replaces its attribute but keeps its original position in the order.
      _attributes.put(s,newAttr);
      return newAttr;
  }

  public java.util.Vector getAttributes()
  {
      return new java.util.Vector( _attributes.values());
  }

  public void write(OutputStream os, boolean compact)
  {
      if (compact)
        write(os, "m|" + getName());
      else
        write(os, "FUNC " + getName());
      
      if( _attributes.size() > 0)
      {
          java.util.Iterator it = _attributes.keySet().iterator();
          while( it.hasNext() )
            ((MaskFunctionAttr) _attributes.get( it.next() )).write( os, compact);
      }
  }
}
