package com.dalvetix.config;

/**
 * Defines common encoding methods for byte array encoders.
 *
 */
interface BinaryEncoder extends Encoder {

  /**
   * Encodes a byte array and return the encoded data as a byte array.
   *
   * @param pArray a byte array to be encoded
   * @return A byte array containing the encoded data
   * @throws EncoderException throws if the parameter supplied is not of type byte[]
   */
  byte[] encode(byte[] pArray) throws EncoderException;
}
