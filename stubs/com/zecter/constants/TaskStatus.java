/*
 * Stand-in for the MotoConnect (ZumoCast) client API's transfer states: QUEUED, then RUNNING, then
 * one of the end states.
 */
package com.zecter.constants;

public enum TaskStatus {
    QUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED
}
