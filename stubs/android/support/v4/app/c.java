// Stand-in for the shrunk support-library interface android.support.v4.app.c
// (ActivityCompat.OnRequestPermissionsResultCallback).
package android.support.v4.app;

public interface c extends ActivityCompat.OnRequestPermissionsResultCallback {

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
