package com.dalvetix.config;

class EncoderException extends Exception {

  /** Required for serialization support. */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new instance of this exception with an empty message String and no root cause.
   */
  EncoderException() {
  }

  /**
   * Creates a new instance of this exception with the specified detail message and root cause.
   *
   * @param message detail message
   * @param cause root cause
   */
  EncoderException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new instance of this exception with the specified detail message.
   *
   * @param message detail message
   */
  EncoderException(String message) {
    super(message);
  }

  /**
   * Creates a new instance of this exception with the specified root cause.
   *
   * @param cause root cause
   */
  EncoderException(Throwable cause) {
    super(cause);
  }

}
