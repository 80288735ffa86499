/*
 * Application subclass that keeps a static application context and offers app-wide helpers:
 * network checks, MD5 hex hashing, device-language mapping and the SOAP login call. onCreate
 * stores the context, and isOnline, isReachable and validateCredentials all read it, so they
 * depend on onCreate having run first. validateCredentials builds a request from string resources,
 * device and package details and the service credentials below, then sends it with ksoap2 and
 * parses the raw response XML. It returns an invalid User carrying errors, a filled User from the
 * first result element, or null.
 */
package com.solbenix.myaero.obj;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.solbenix.myaero.PushNotificationsService;
import com.solbenix.trackingapp.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utilities extends Application {
    // static context
    private static Context context;
    /**
     * Both values go into each request validateCredentials builds, as the service-level user and
     * password properties.
     */
    public static final String WebServiceSecurity_User = "YOUR_WEB_SERVICE_USER";
    public static final String WebServiceSecurity_Password ="YOUR_WEB_SERVICE_PASSWORD";
    public static final String SolbenixAuthorizationCode ="YOUR_AUTHORIZATION_CODE";

    /**
     * Android runs this before any activity, service or receiver is created, so the static context
     * is set before those components use the helpers.
     */
    public void onCreate() {
        super.onCreate();
        Utilities.context = getApplicationContext();
    }

    // Return the static context so it's reachable from everywhere
    public static Context getAppContext() {
        return Utilities.context;
    }

    // check if internet connection is available
    public static boolean isOnline() {
        // Reads the active network through the system connectivity service; no active network, or
        // one neither connected nor connecting, gives false.
        ConnectivityManager cm = (ConnectivityManager) Utilities.getAppContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();

    }

    // true when the ping address resolves and the ping call doesn't fail; the ping result itself is ignored
    public static boolean isReachable() {
        boolean isReachable = false;
        try {
            // Resolves the host named by the Ping_Address string resource; this lookup and the
            // ping both block the calling thread.
            InetAddress address = InetAddress
                    .getByName(Utilities.context.getText(R.string.Ping_Address).toString());
            // The timeout is in milliseconds, so the wait is at most 3 ms.
            address.isReachable(3);
            isReachable = true;
        } catch (UnknownHostException e) {
            isReachable = false;
        } catch (IOException e) {
            isReachable = false;
        }
        return isReachable;
    }
    public static String md5(final String s) {
        final String MD5 = "MD5";
        String result="";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte becomes two lowercase hex digits, negatives included: byte -1 gives
                // "ff" and 10 gives "0a", so a 16-byte digest yields 32 characters.
                hexString.append(String.format("%02x", messageDigest[i]));
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getLangString() {
        String lang = Locale.getDefault().getLanguage();
        // Any language other than Spanish maps to "en"; e.g. "fr" returns "en".
        if (lang.equalsIgnoreCase("es"))
            lang="es"; else lang="en";
        return lang;
    }
    public static Integer getLangInteger() {
        String lang = Locale.getDefault().getLanguage();
        Integer langId;
        // Same mapping as getLangString but as ids: Spanish is 0, everything else is 1.
        if (lang.equalsIgnoreCase("es"))
            langId=0;
        else
            langId=1;
        return langId;
    }

    // authenticate the user against the web service and return the account data
    public static User validateCredentials(String gtw, String usr, String pass) {
        // Endpoint, namespace, SOAP action and method name all come from string resources, so they
        // need the context set in onCreate.
        String dir = getAppContext().getString(R.string.WS_MY_AERO_ENDPOINT);
        String Namespace = getAppContext().getString(R.string.Namespace);
        String soapAction = getAppContext().getString(
                R.string.AuthenticateMyAeroUser_SoapAction);
        String soapMethod = getAppContext().getString(
                R.string.AuthenticateMyAeroUser_SoapMethod);
        SoapObject request = new SoapObject(Namespace, soapMethod);

        request.addProperty("MyAeroGateway", gtw);
        request.addProperty("MyAeroAccount", usr);

        // The password is sent exactly as passed; no hashing happens here, so the caller decides
        // what goes into this MD5-named property.
        request.addProperty("MyAeroPasswordMD5", pass);

        String deviceBrand = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String os = "Android";
        String osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

        String appName = "";
        String appVersion = "";

        try {
            // If the package lookup fails, the app name and version are sent as empty strings.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appName = pInfo.packageName;
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Uses whatever PushNotificationsService.dToken holds at call time.
        request.addProperty("DeviceID", PushNotificationsService.dToken);
        request.addProperty("MobileType", "8");
        request.addProperty("OperatingSystemName", os);
        request.addProperty("OperatingSystemVersion", osVersion);
        request.addProperty("DeviceBrand", deviceBrand);
        request.addProperty("DeviceModel", deviceModel);
        request.addProperty("AppName", appName);
        request.addProperty("AppVersion", appVersion);

        request.addProperty("WebServiceSecurity_User",Utilities.WebServiceSecurity_User);
        request.addProperty("WebServiceSecurity_Password",Utilities.WebServiceSecurity_Password);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // dotNet makes ksoap2 write the request properties in the form .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(dir);
        // debug must stay true: ksoap2 fills responseDump with the raw response XML only in debug
        // mode, and the parser below reads that dump.
        androidHttpTransport.debug = true;

        try {
            // Blocking HTTP call that needs a network connection.
            androidHttpTransport.call(soapAction, envelope);
            XMLParser parser = new XMLParser();
            Document doc = parser
                    .getDomElement(androidHttpTransport.responseDump);

            // extractErrors runs twice, first with false and then with true, and the two results
            // are kept as messages and codes respectively.
            ArrayList<String> errors = parser.extractErrors(doc, false);
            ArrayList<String> errorCodes = parser.extractErrors(doc, true);

            // Either list being non-empty means failure: a User with IsValid false and both lists
            // is returned, with its other fields null.
            if (errors.size() != 0 || errorCodes.size() != 0) {

                User user = new User(false);
                user.setErrors(errors);
                user.setErrorCodes(errorCodes);

                return user;

            } else {

                // The loop returns on its first pass, so only the first
                // AuthenticateMyAeroUserResult element is read.
                NodeList nl = doc
                        .getElementsByTagName("AuthenticateMyAeroUserResult");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    // Boolean.valueOf gives true only for "true" in any letter case; a missing or
                    // other value gives false.
                    Boolean IsValid = Boolean.valueOf(parser.getValue(e, "IsValid"));
                    String PersonID = parser.getValue(e, "PersonID");
                    Boolean IsFirstLogin = Boolean.valueOf(parser.getValue(e, "IsFirstLogin"));
                    Boolean IsOwner = Boolean.valueOf(parser.getValue(e, "IsOwner"));
                    String Language = parser.getValue(e, "Language");
                    String CurrencySymbol = parser.getValue(e, "CurrencySymbol");
                    String CurrencyISO = parser.getValue(e, "CurrencyISO");
                    String CountryCultureInfo = parser.getValue(e, "CountryCultureInfo");
                    String AccountStatus = parser.getValue(e, "AccountStatus");
                    String AccountStatusCode = parser.getValue(e, "AccountStatusCode");
                    String FullName = parser.getValue(e, "FullName");
                    String AccountEmail = parser.getValue(e, "AccountEmail");
                    String UserEmail = parser.getValue(e, "UserEmail");
                    String AccountAddressLine1 = parser.getValue(e, "AccountAddressLine1");
                    String AccountAddressLine2 = parser.getValue(e, "AccountAddressLine2");
                    String DeliveryInstructions = parser.getValue(e, "DeliveryInstructions");
                    String Packages_AddressLine1 = parser.getValue(e, "Packages_AddressLine1");
                    String Packages_AddressLine2 = parser.getValue(e, "Packages_AddressLine2");
                    String Packages_City = parser.getValue(e, "Packages_City");
                    String Packages_State = parser.getValue(e, "Packages_State");
                    String Packages_ZipCode = parser.getValue(e, "Packages_ZipCode");
                    String Packages_Phone = parser.getValue(e, "Packages_Phone");
                    String Mail_Line1 = parser.getValue(e, "Mail_Line1");
                    String Mail_Line2 = parser.getValue(e, "Mail_Line2");
                    String Mail_Line3 = parser.getValue(e, "Mail_Line3");
                    String Token = parser.getValue(e, "Token");


                    User user = new User(IsValid,
                            PersonID,
                            IsFirstLogin,
                            IsOwner,
                            Language,
                            CurrencySymbol,
                            CurrencyISO,
                            CountryCultureInfo,
                            AccountStatus,
                            AccountStatusCode,
                            FullName,
                            AccountEmail,
                            UserEmail,
                            AccountAddressLine1,
                            AccountAddressLine2,
                            DeliveryInstructions,
                            Packages_AddressLine1,
                            Packages_AddressLine2,
                            Packages_City,
                            Packages_State,
                            Packages_ZipCode,
                            Packages_Phone,
                            Mail_Line1,
                            Mail_Line2,
                            Mail_Line3,
                            Token);
                    return user;
                }

                // An error-free response with no result element gives null.
                return null;

            }

        } catch (Exception e) {

            // Any exception from the call or the parsing ends here and yields null, the same
            // result as a response without a result element.
            return null;

        }
    }

}
