package app.json2;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;

public interface JsonDecoder extends Decoder, CompositeDecoder {

   /**
    * Returns the next input as a JsonNode tree, not as a typed value.
    */
   public abstract JsonNode readElement();
}
