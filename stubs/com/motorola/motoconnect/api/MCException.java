/*
 * Stand-in for the MotoConnect client API (com.motorola.motoconnect.api), which serves a folder of
 * this machine as the remote computers (see Files).
 * Thrown by the API on a failed call.
 */
package com.motorola.motoconnect.api;

public class MCException extends Exception {
}
