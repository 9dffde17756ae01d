/*
 * Callback contract that delivers a connection retry's result as one string.
 */
package com.fenlelio.vwa;

public interface RetryConnection
{
    public abstract void retryConnection_callback( String result );
}
