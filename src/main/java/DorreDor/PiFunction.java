/*
 * Formatter that takes no arguments and returns pi as a fixed decimal string.
 */
package DorreDor;

public class PiFunction extends FormatterBase implements Formatter {
   public String getInfo() {
      return "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'><ns prefix=SqlMath        name=http://www.formatter-ns.example/formatters/string /><output desc='The constant value of pi.' xs:type='double'/></rsb:info>";
   }

   @Override
   public String evaluate(String[] args) throws DataException {
      // Any argument makes evaluate raise the error built by ErrorFactory instead of returning a
      // value.
      if (args.length != 0) {
         throw ErrorFactory.create("LOG", "No parameters are accepted.", new Object[0]);
      } else {
         return "3.141592653589793";
      }
   }
}
