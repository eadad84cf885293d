package com.dalvetix.config;

class EncoderException extends Exception {

  /** Required for serialization support. */
  private static final long serialVersionUID = 1L;
}
