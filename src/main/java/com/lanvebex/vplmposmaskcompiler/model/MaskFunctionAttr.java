/*
 * Links a function to one entity attribute with a modifiable flag and writes it as one line, e.g.
 * FATTR Title;Y verbose or ma|Title|Y compact; V_ProjectApplicability is never written.
 */
package com.lanvebex.vplmposmaskcompiler.model;

import java.io.OutputStream;

public class MaskFunctionAttr extends MaskNamedObject
{
   private boolean _modifiable;
   private MaskAttr _attr;

   public MaskFunctionAttr(String s, boolean bFlag, MaskAttr mAttr)
   {
      super(s);
      _modifiable = bFlag;
      _attr = mAttr;
   }

  public boolean isModifiable()
  {
    return _modifiable;
  }

  public MaskAttr getAttribute()
  {
    return _attr;
  }

  public void write(OutputStream os, boolean compact)
  {
    if( "V_ProjectApplicability".equals(getName() ) )
       return;
    StringBuffer sb =new StringBuffer(compact ? "ma|" : "FATTR ");
    sb.append(getName());
    sb.append(getSeparator(compact));
    sb.append(booleanToString(_modifiable));
    write( os, sb.toString());
  }
}
