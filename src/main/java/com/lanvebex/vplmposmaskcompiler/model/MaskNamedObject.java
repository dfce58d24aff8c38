package com.lanvebex.vplmposmaskcompiler.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class MaskNamedObject
{
   private String _name;

   public MaskNamedObject(String s)
   {
      _name = s;
   }

   public String getName()
   {
      return _name;
   }
  
    public void write( OutputStream os, String s)
    { 
      try
      {
        // Each call writes one newline-terminated line, encoded with the platform default charset.
        // A failed write is rethrown unchecked, so the caller learns that the output is incomplete.
        os.write((s + "\n").getBytes());
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
  
   protected String booleanToString(boolean oui)
   {
        return oui ? "Y" : "N";
   }
  
  protected String getSeparator(boolean compact)
  {
    // Compact form separates fields with "|", verbose form with ";".
    return compact? "|" : ";";
  }
}
