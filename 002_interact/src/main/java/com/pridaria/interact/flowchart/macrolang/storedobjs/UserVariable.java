package com.pridaria.interact.flowchart.macrolang.storedobjs;

import com.pridaria.interact.flowchart.macrolang.EvalContext;

/**
 * Class that implements a user variable supported by Affinium Interact. 
 */
public class UserVariable
{
   /**
    * Constructor.
    * @param name Name of the user variable. 
    * @param value Value of the user variable. 
    */
   public UserVariable(final String name, final Object value) {
      // Names without the "uservar." prefix are rejected; a null name throws NullPointerException.
      if (!isUserVariable(name)) {
         throw new IllegalArgumentException("Invalid name " + name + " for a user variable; must start with " + USER_VAR_PREFIX);
      }
      // The prefix check runs before lower-casing, so "UserVar.x" is rejected.
      this.name = name.toLowerCase();
      this.setValue(value);
   }
   
   /**
    * Returns the name of the user variable. 
    */
   public String getName() {
       return this.name;
   }
   
   /**
    * Returns the value of the user variable. 
    */
   public Object getValue(final EvalContext context) {
       return this.value;
   }
   
   /**
    * Updates the value of the user variable. 
    */
   public void setValue(final Object value) {
     // Only Strings and numbers are kept; Integer and Long become Double, so 3 is stored as 3.0. A
     // null value throws NullPointerException at getClass.
     if (value instanceof String || value instanceof Double) {
          this.value = value;
     } else if (value instanceof Integer) {
       this.value = new Double(((Integer)value).intValue());
     } else if (value instanceof Long) {
       this.value = new Double(((Long)value).longValue());
     } else {
       // When called from the constructor, name is still null in this message.
       throw new IllegalArgumentException(
         "UserVariable " + name + " is of type " + 
         value.getClass().getName() + 
         "; value of user variable can be string or number only");
     }
   }
   
   /**
    * Returns the expression of the user variable. 
    */
   public String getExpr() {
       return this.value.toString();
   }
   
   
   /**
    * Utility function to test if a variable is a user variable. 
    */
   public static boolean isUserVariable(final String variableName) {
       return (variableName.startsWith(USER_VAR_PREFIX)); 
   }
   
   public static final String USER_VAR_PREFIX = "uservar.";
   private String name;
   private Object value;
}
