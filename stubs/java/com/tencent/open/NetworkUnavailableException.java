// Plain stand-in for the outside Tencent QQ open SDK (README "Stand-ins"), written from its callers.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
