/*
 * Stand-in for the host's transaction registry API: a transaction's state. The pages name only
 * NASCENT (queued, not yet started); RUNNING and FINISHED are the states that the stand-in needs
 * besides it.
 */
package com.valbevan.apm.transit.api;

public enum ETransactionStatus
{
    NASCENT, RUNNING, FINISHED
}
