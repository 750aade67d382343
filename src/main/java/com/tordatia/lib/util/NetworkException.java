package com.tordatia.lib.util;

/**
 * Thrown when a web service gives no readable answer.
 */
public class NetworkException extends Exception
{
}
