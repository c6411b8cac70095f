package app.json2;

import app.serial.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;

public interface JsonDecoder extends Decoder, CompositeDecoder {

   /**
    * Returns the next input as a JsonNode tree, not as a typed value.
    */
   public abstract JsonNode readElement();
}
