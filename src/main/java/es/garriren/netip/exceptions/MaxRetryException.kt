/*
 * Exception with only a message, thrown by WaitIncremental once its retries run out.
 */
package es.garriren.netip.exceptions

class MaxRetryException(message: String) : Exception(message)
