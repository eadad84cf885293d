package com.dalvetix.config;

/**
 * Defines common decoding methods for byte array decoders.
 */
interface BinaryDecoder extends Decoder {

  /**
   * Decodes a byte array and returns the results as a byte array.
   *
   * @param pArray A byte array which has been encoded with the appropriate encoder
   * @return a byte array that contains decoded content
   * @throws DecoderException A decoder exception can be thrown for any number of reasons. Some good
   *         candidates are that the parameter passed to this method is null, a character
   *         buffer which does not have an appropriate encoding for the specific Decoder
   *         implementation, an is parameter which is impossible to convert, or a byte
   *         array buffer containing illegal values for that particular Decoder.
   */
  byte[] decode(byte[] pArray) throws DecoderException;
}
