/*
 * Exception subclass that carries only a message, passed straight to Exception.
 */
package com.obrolio.core.error

class AppException(message: String) : Exception(message)
