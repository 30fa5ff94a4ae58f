package eu.evmenia.optima.widget;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends one SETVALUE SOAP request to the given host off the main thread, to its CGI end point or,
 * when that fails, to its PHP end point. onPostExecute does nothing with the result.
 */
public class WidgetAsyncSendSoap extends AsyncTask<String, Void, Integer> {
    private static final String NAMESPACE = "urn:xmethods-dpadws";
    private static final String SOAP_ACTION1 = "urn:xmethods-dpadws";
    public static final String METHOD_NAME_SET = "service-runonelement";
    private static final String OPERATION = "SETVALUE";
    private static final String DEFAULT_OPT = "NO-OPTIONALS";
    private static final String CALLSOURCE = "REMOTE";
    private static final String HASHCODE = "NO-HASHCODE";
    private static final String WAIT_TIME = "5";

    @Override
    protected Integer doInBackground(String... args) {
        // Expects at least four arguments in the order host, object id, payload, widget id. Fewer
        // throw ArrayIndexOutOfBoundsException.
        return runOnElement(args[0], args[1], args[2], args[3]);
    }

    @Override
    protected void onPostExecute(final Integer responseCode) {
    }

    private Integer runOnElement(String hostname, String objectID, String state, String appWidgetID) {
        Integer returnCode = 2;

        // service to run on element
        SoapObject requestSOAP = new SoapObject(NAMESPACE, METHOD_NAME_SET);

        // Set values
        requestSOAP.addProperty("idobject", objectID);
        requestSOAP.addProperty("operation", OPERATION);
        requestSOAP.addProperty("payload", state);
        requestSOAP.addProperty("optionals", DEFAULT_OPT);
        requestSOAP.addProperty("hashcode", HASHCODE);
        requestSOAP.addProperty("callsource", CALLSOURCE);
        requestSOAP.addProperty("waittime", WAIT_TIME);

        // Create SOAP Envelope (configure version and non-dotNet)
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(requestSOAP);

        // For CGI Optima end points
        HttpTransportSE androidHttpTransport = new HttpTransportSE("http://" + hostname + "/cgi-bin/dpadws");
        // With debug on, ksoap2 keeps the request and response dumps on the transport.
        androidHttpTransport.debug = true;

        // For PHP Optima end points
        HttpTransportSE androidHttpTransport2 = new HttpTransportSE("http://" + hostname + "/ikon/modules/system/soapwrapper.php");
        androidHttpTransport2.debug = true;


        try {
            androidHttpTransport.call(SOAP_ACTION1, envelope);

            final Object resultRequestSOAP = envelope.getResponse();
            Log.d("eu.evmenia.optimaV2.WidgetAsyncSendSoap", "SOAP Result: " + resultRequestSOAP.toString());

            returnCode = 2;
        } catch (Exception e) {
            e.printStackTrace();
            // a device without the CGI end point gets the request at its PHP end point
            try {
                androidHttpTransport2.call(SOAP_ACTION1, envelope);
                Log.d("eu.evmenia.optimaV2.WidgetAsyncSendSoap", "SOAP Result: " + envelope.getResponse());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return returnCode;
    }
}
