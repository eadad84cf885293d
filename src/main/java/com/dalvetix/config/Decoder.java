package com.dalvetix.config;

/**
 * <p>
 * Provides the highest level of abstraction for Decoders.
 * </p>
 * <p>
 * This is the sister interface of {@link Encoder}. All Decoders implement this common generic
 * interface. Allows a user to pass a generic Object to any Decoder implementation in the codec
 * package.
 * </p>
 * <p>
 * One of the two interfaces at the center of the codec package.
 * </p>
 */
interface Decoder {

  /**
   * Decodes an "encoded" Object and returns a "decoded" Object. Note that the implementation of
   * this interface will try to cast the Object parameter to the specific type expected by a
   * particular Decoder implementation. If a {@link ClassCastException} occurs this decode method
   * will throw a DecoderException.
   *
   * @param pObject the object to decode
   * @return a 'decoded" object
   * @throws DecoderException a decoder exception can be thrown for any number of reasons. Some good
   *         candidates are that a parameter passed to this method is null, a character
   *         buffer does not have an appropriate encoding for the specific Decoder
   *         implementation, an a IO parameter which is impossible to convert, or an
   *         encoded byte buffer containing illegal values for that particular Decoder.
   */
  Object decode(Object pObject) throws DecoderException;
}
