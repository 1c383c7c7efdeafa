/*
 * Holds a context's session store, metadata, options and two scopes. getScope returns the global
 * scope only for "GLOBAL" in any letter case; any other value, including null, returns the local
 * scope.
 */
package FenviZo;

class ContextHolder
{
  public boolean hasLocal;
    
  public boolean hasGlobal;
  
  public SessionStore sessionStore;
  
  public Metadata metadata;
  
  public Options options;
    
  public Scope localScope;
    
  public Scope globalScope;
  
  public static byte[] keyBytes = null;
  
  public Scope getScope(String scope) {
    if (scope != null && scope.equalsIgnoreCase("GLOBAL"))
      return this.globalScope; 
    return this.localScope;
  }
}
