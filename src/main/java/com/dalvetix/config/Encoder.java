package com.dalvetix.config;

/**
 * <p>Defines common encoding methods for Object encoders.
 */
interface Encoder {

  /**
   * Encodes an "Object" and return the encoded content as an Object. The Objects here may just be
   * {@code byte[]} or {@code String}s depending on the implementation used.
   *
   * @param pObject An object ot encode
   * @return An "encoded" Object
   * @throws EncoderException An encoder exception is thrown if the encoder experiences a failure
   *         condition during the encoding process.
   */
  Object encode(Object pObject) throws EncoderException;
}
