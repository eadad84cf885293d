package com.dalvetix.config;

class DecoderException extends Exception {

  /** Required for serialization support. */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new instance of this exception with an empty message String and no root cause.
   */
  DecoderException() {
  }

  /**
   * Creates a new instance of this exception with the specified detail message and root cause.
   *
   * @param message detail message
   * @param cause root cause
   */
  DecoderException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new instance of this exception with the specified detail message.
   *
   * @param message detail message
   */
  DecoderException(String message) {
    super(message);
  }

  /**
   * Creates a new instance of this exception with the specified root cause.
   *
   * @param cause root cause
   */
  DecoderException(Throwable cause) {
    super(cause);
  }

}
