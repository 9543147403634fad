package DorreDor;

class VariableDeclaration extends DeclarationBase {

  public VariableDeclaration(TokenReader objIn) throws Exception {
    String sToken = objIn.nextToken().text;
    
    // A name must start with "@", or a parse error is reported.
    if (sToken.startsWith("@")) {
      variableName = sToken;
      
      FilterOperand objToken = objIn.nextToken();
      
      // The "as" keyword may be left out: "@x as int" and "@x int" give the same type.
      if (objToken.equals("as")) {
        objToken = objIn.nextToken();
      }
      
      dataType = objToken.text;
      
      // A missing type (the end, a ';' or a value in its place) is an error, not stored.
      if (objToken.tokenType != TokenType.Identifier) {
        objIn.error("Expected valid data type.");
      }
    } else {
      objIn.error("Expected variable name.");
    }
  }
  
  public String variableName = null;
  public String dataType = null;
}
