// Stand-in for Apache Cordova's CordovaInterface (the activity that hosts a Cordova web view).
package org.apache.cordova;

public interface CordovaInterface {
}
