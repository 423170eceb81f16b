package edu.stanford.registry3.dbpool;

import java.util.Properties;

public class RegistryObjectSource {

  public static final int REGISTRY = 0;

  public static final int DIRECTORY = 1;

  private int _type;

  protected Properties connectionProperties;

 /**
  * Constructor for all subclasses.  type parameter must be one of
  * RegistryObjectSource static member fields.
  *
  * @param type int
  */
 public RegistryObjectSource(int type, Properties props) {
   // Types above DIRECTORY are rejected.
   if (type > DIRECTORY) {throw new IllegalArgumentException();}
   _type = type;
   // The properties are cloned, so later puts or removes on the caller's object do not reach this
   // source.
   connectionProperties = (Properties)props.clone();
 }

 public int getType() {
   return _type;
 }

}
