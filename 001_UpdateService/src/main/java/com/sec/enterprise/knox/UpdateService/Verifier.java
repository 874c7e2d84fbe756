/*
 * Checks that both admin agents in the migration are in place before it proceeds. checkValidity
 * runs the source check first and runs the destination check only if the source check passes. On
 * failure it stores a message plus the current stack trace through Utils.setFailureMsg. Each
 * package check needs three things: the package is installed, Utils reports an active admin
 * component for it, and its signatures match. The source must match the certificates in the
 * srcPkgCert.pem asset. The destination must match destPkgCert.pem or, failing that, the
 * signatures of the "android" system package. Signatures are compared as sets, so order and
 * duplicates don't matter, but every certificate must be present on both sides.
 */
package com.sec.enterprise.knox.UpdateService;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/*
 * Verifies the entry conditions. The check succeeds only if:
 * Old Admin Agent exists, is an active admin and its signature matches the source certificate
 * New Admin Agent exists, is an active admin and its signature matches the destination
 * certificate or the system signature
 */
public class Verifier {
	
    private static final String TAG = "_UpdateService:Verifier";

    /**
     * These asset files hold PEM certificates; one file may hold several certificates, and all of
     * them together form the expected signing set.
     */
    private static final String srcPkgCrt = "srcPkgCert.pem"; 
    private static final String destPkgCrt = "destPkgCert.pem";

    private static final String srcPkgName = "com.samsung.knoxpb.mdm";
    private static final String dstPkgName = "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";
    private static final String SYSTEM_PACKAGE_NAME = "android";

    /**
     * Exposes the fixed package names to other classes in the package.
     */
    protected static String getSrcPkg(){
        return srcPkgName;
    }
    
    protected static String getDstPkg(){
        return dstPkgName;
    }

    protected static boolean checkValidity(Context context) {
    	boolean bRet = false;
    	if( !checkSrcPkg(context) ) {
    		Log.d(TAG, "Validation Failed : Old Admin Agent doesn't meet validation requirements");
            String msg = "Old Admin Validation Failed";
            try {
                // The exception is created only to capture the call stack, which is appended to
                // the failure message for diagnosis; it is never thrown.
                Exception e = new Exception();
                msg = msg + Arrays.toString(e.getStackTrace());
            } catch (Exception e) {
            	
            }
            Utils.setFailureMsg(context, msg);    		
    	} else if( !checkDstPkg(context)) {
    		Log.d(TAG, "Validation Failed : New Admin Agent doesn't meet validation requirements");
            String msg = "New Admin Validation Failed";
            try {
                Exception e = new Exception();
                msg = msg + Arrays.toString(e.getStackTrace());
            } catch (Exception e) {
            	
            }
            Utils.setFailureMsg(context, msg);    		    		
    	} else {
    		Log.d(TAG, "Validation completed successfully");  		
    		bRet = true;  		    		
    	}
    	return bRet;
    }
    
    private static boolean checkSrcPkg(Context context ) {
    	boolean bCheckPass = false;
    	
        // The cheap existence and admin checks come before the signature lookup, so the
        // certificate asset is read only for an installed active admin.
        if (!isPackageExisted(context, srcPkgName)) { 	
        	Log.d(TAG, "Source package doesnt exist");
        } else if (Utils.getActiveAdminComponentName(context, srcPkgName) == null) {
        	Log.d(TAG, "Source package is not an active admin");        	
    	} else {
    		PackageInfo pInfo = null;
            try {
                // GET_SIGNATURES is needed because pInfo.signatures is filled only when this flag
                // is requested.
                pInfo = context.getPackageManager().getPackageInfo(srcPkgName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return bCheckPass;
            }
            
            if (pInfo == null) {
                Log.d(TAG, "Old Admin Agent package doesn't exist");
            } else {   
            	//Old Agent Signature has to match with predefined src certificate.
                try {
                    // Fails unless the package's set of signers equals exactly the set of
                    // certificates in the source asset.
                    if (!compareAgentSignature(context, srcPkgCrt, pInfo.signatures)) {
                        Log.d(TAG, "Failed to match Old Agent Signature");
                        return bCheckPass;
                    }
                } catch (CertificateException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Old Agent signature check failed with an exception");
                    return bCheckPass;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Old Agent signature check failed with an exception");
                    return bCheckPass;
                }
                // Both a signature mismatch and a certificate read error fail the check
                bCheckPass = true;
            }                 
    	}    	       
    	return bCheckPass;
    }

    private static boolean checkDstPkg(Context context ) {
    	boolean bCheckPass = false;
    	
        if (!isPackageExisted(context, dstPkgName)) {
        	Log.d(TAG, "Destination package doesnt exist");
        } else if (Utils.getActiveAdminComponentName(context, dstPkgName) == null) {
        	Log.d(TAG, "Destination package is not an active admin");         	
    	} else {
    		PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(dstPkgName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                Log.d(TAG, "New Admin Agent package doesn't exist");
                return bCheckPass;
            }
            if (pInfo == null) {
                Log.d(TAG, "Failed to get PackageInfo for new Admin Agent");
                return bCheckPass;
            }
            try {
            	// The custom certificate is tried first, and the system-signature comparison runs
            	// only when it fails.
            	bCheckPass = compareAgentSignature(context, destPkgCrt, pInfo.signatures);
            	
            	if (!bCheckPass) {
            		Log.d(TAG, "New Admin Agent signature doesn't match the custom signatures.Checking for system signatures");
            		// A destination agent signed with the same keys as the platform package is
            		// also accepted.
            		PackageInfo sysPkg = context.getPackageManager().getPackageInfo(SYSTEM_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            		if (sysPkg != null) {
            			if(!compareSignature(sysPkg.signatures, pInfo.signatures)) {
            				bCheckPass = false;
            				Log.d(TAG, "New Admin Agent signature doesn't match system signatures"); 
            			} else bCheckPass =  true;
            		} else bCheckPass = false;
            	}
            } catch(Exception e) {
                e.printStackTrace();
                bCheckPass = false;
                Log.d(TAG, "New Admin Agent signature check failed with an exception");
            }                    		
    	}
    	return bCheckPass;
    }
    
    /**
    * Check if the target package is exist or not.
    *
    * @param targetPackage
    *            the target package's name to be checked
    * @return boolean
    *         return true if the target package exists, return false otherwise
    */
   protected static boolean isPackageExisted(Context context, String targetPackage) {
       boolean bIsPackageExisted = false;
       PackageManager pm = context.getPackageManager();
       // Flag 0 asks only for basic application info; the list is scanned linearly for an exact,
       // case-sensitive name match, and an empty list gives false.
       List<ApplicationInfo> packages = pm.getInstalledApplications(0);
       for (ApplicationInfo packageInfo : packages) {
           if (packageInfo.packageName.equals(targetPackage)) {
           	bIsPackageExisted = true;
           	break;
           }
       }
       return bIsPackageExisted;
   }	   
    
    private static boolean compareAgentSignature(Context mContext, String certFileName, Signature[] agentpackage)
            throws IOException, CertificateException {        
    	//this function compares the certificates in the given asset file
    	//with the given package signatures
    	Log.e(TAG, "compareAgentSignature");
        
        // AssetManager.open throws IOException for a missing asset, and the callers turn that into
        // a failed check.
        InputStream in = mContext.getAssets().open(certFileName);
        if (in == null) {
            Log.e(TAG, "Could not Read Agent Cert info");
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // generateCertificates reads every certificate in the stream, so a PEM file with two
        // certificates yields two Signature entries.
        Collection<? extends Certificate> tempcerts = certificateFactory.generateCertificates(in);

        int index = 0;
        Signature[] agentsign = new Signature[tempcerts.size()];
        for(Certificate cert : tempcerts) {    	
            // Each certificate's DER encoding is wrapped as a Signature, the same form
            // PackageManager reports, so the two can be compared with equals.
            agentsign[index++] = new Signature(cert.getEncoded());
        }    
        //agentsign contains Information read from the certificate file
        return compareSignature(agentsign, agentpackage);
    }
    
    private static boolean compareSignature(Signature[] agentsign, Signature[] agentpackage) {
        boolean bMatched = false;
    	Log.e(TAG, "compareSignature");
        
        // A null array on either side counts as no match.
        if(agentsign == null || agentpackage == null) {
            return false;
        }
              
        //matching with package signature
        final HashSet<Signature> set1 = new HashSet<Signature>();
        for (final Signature sig : agentsign) {
            set1.add(sig);
        }
        final HashSet<Signature> set2 = new HashSet<Signature>();
        for (final Signature sig : agentpackage) {
            set2.add(sig);
        }
                
        // This is set equality. For example, package signers {A, B} match asset certificates {B,
        // A} but not {A} alone, and an empty asset set matches only a package with no signatures.
        bMatched = set1.equals(set2);
        if(!bMatched) {
            Log.e(TAG, "Agent signatures didn't match with validation signatures");
        }
        
        return bMatched;
    }

}
