/*
 * Checks a script before it runs and holds a chain of regex passes that insert a contextInfo
 * argument into manager factory calls and static KnoxContainerManager calls. preProcess rejects
 * empty scripts and scripts that already name contextInfo, and otherwise returns the script
 * unchanged with valid set to true. preProcessInternal applies five passes in a fixed order, and
 * each pass takes the previous pass's output. checkPrev accepts a match only when it is preceded
 * by '=', space, '.', newline or tab. Each pass swaps matched text with String.replace, which
 * rewrites every identical occurrence in the output.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSScriptPreprocess {
    private static final String BEFORE = "[BEFORE]";
    private static final String AFTER = "[AFTER]";
    private static final String TAG = "[" + UserHandle.myUserId() + "]" + "[" + UMCJSAgentApp.getProcessSuffix()+ "]UMCJSAgent:JSScriptPreprocess";
    
    /**
     * finalScript is null whenever valid is false.
     */
    static class PreprocessResult{
        boolean valid; 
        String finalScript;
        PreprocessResult(boolean valid, String script){
            this.valid = valid; 
            this.finalScript = script;
        }
        public boolean isvalid(){
            return this.valid;
        }
        public String getFinalScript(){
            return this.finalScript;
        }
    }
    
    /**
     * Calls length() first, so a null script throws instead of returning a result.
     */
    public static PreprocessResult preProcess(String script){
        // ROUTINE : Preprocess is entered through this method
        
        if(script.length() == 0){
            Logger.debug(TAG, "@preProcess - script is empty"); 
            return new PreprocessResult(false, null);
        }
        
        // The check is case-sensitive and covers only these two spellings, so a form such as
        // CONTEXTINFO passes.
        if(script.contains("contextInfo") || script.contains("ContextInfo")){
            Logger.debug(TAG, "@preProcess - contextInfo is present in the script"); 
            return new PreprocessResult(false, null);
        }
        
        logPreprocessing(BEFORE, script);
        
        // The script is returned as given; none of the preProcessInternal passes run from here.
        Logger.debug(TAG, "Skipping preprocessing step"); 
        logPreprocessing(AFTER, script);
        return new PreprocessResult(true, script);
        
    }
    
    /**
     * Logs only the banner lines around the position tag; the script argument itself is not
     * printed.
     */
    private static void logPreprocessing(String position, String script){
        Logger.debug(TAG, "================="+position+"=================");
        Logger.debug(TAG, "=================================================");
    }
    
    /**
     * Order matters. For example, the two-argument createContainer rule in the static pass runs
     * before the one-argument rule, so a result such as createContainer(contextInfo,x) is not
     * rewritten a second time.
     */
    private static String preProcessInternal(String script){
        Logger.debug(TAG, "@preProcessInternal"); 
        String preprocessed = script; 
        preprocessed = preProcessInternal_EDM(preprocessed);
        preprocessed = preProcessInternal_EKM(preprocessed);
        preprocessed = preProcessInternal_KCM(preprocessed);
        preprocessed = preProcessInternal_type2replacement(preprocessed);
        preprocessed = preProcessInternal_staticAPIs(preprocessed);
        
        return preprocessed;
    }

    private static String preProcessInternal_EDM(String script) {
        // case 1
        // e.g., "EnterpriseDeviceManager(args)" becomes "EnterpriseDeviceManager(args,contextInfo,null)"
        
        Logger.debug(TAG, "######## @preProcessInternal_EDM ########"); 
        
        String output = script; 
        String EDMExpression = "";

        // The match is the class name, optional whitespace, '(', one argument with no comma or
        // parenthesis, and ')'.
        EDMExpression += "("  + "EnterpriseDeviceManager" + ")"; 
        EDMExpression += "(" + "[\\s]*" + ")"; 
        EDMExpression += "(" + "[(]" + ")"; 
        EDMExpression += "(" + "[\"\\w\\s-_$]*" + ")"; 
        EDMExpression += "(" + "[)]" + ")"; 

        Pattern p = Pattern.compile(EDMExpression);
        Matcher m = p.matcher(script);
        
        String origStr = ""; 
        String EDMExpressionStr = ""; 
        boolean found = false; 

        // Match positions refer to the unmodified script, which is why checkPrev is given script
        // and not output.
        while(m.find()){
            origStr = m.group();
            EDMExpressionStr = m.group(); 
            
            // found is set even for rejected matches, so "NOT FOUND" is logged only when the
            // pattern never matched.
            if(!checkPrev(m.start(), script)){
                found = true; 
                continue;
            }
            
            String newStr = EDMExpressionStr;
            // Example: "EnterpriseDeviceManager(ctx)" is cut before ')' to
            // "EnterpriseDeviceManager(ctx", and then ",contextInfo,null)" is appended.
            String inter = newStr.substring(0, newStr.indexOf(")")); 
            inter += ",contextInfo,null)";
            output = output.replace(origStr, inter); 
            found = true; 
        }
        
        if(!found){
            Logger.debug(TAG, "NOT FOUND - for getEDM");
        }
        
        return output; 
    }

    private static String preProcessInternal_EKM(String script) {
        // case 2
        // e.g., "EnterpriseKnoxManager.getInstance()" becomes "EnterpriseKnoxManager.createInstance(contextInfo)"
        
        Logger.debug(TAG, "######## @preProcessInternal_EKM ########"); 
        
        String output = script; 
        String EKMExpression = "";

        // Allows whitespace around the dot and the parentheses, but only an empty argument list.
        EKMExpression += "("  + "EnterpriseKnoxManager" + ")"; 
        EKMExpression += "(" + "[\\s]*" + ")"; 
        EKMExpression += "(" + "[.]" + ")"; 
        EKMExpression += "(" + "[\\s]*" + ")"; 
        EKMExpression += "(" + "getInstance" + ")";
        EKMExpression += "(" + "[\\s]*" + ")"; 
        EKMExpression += "(" + "[(]" + ")"; 
        EKMExpression += "(" + "[\\s]*" + ")";
        EKMExpression += "(" + "[)]" + ")"; 

        Pattern p = Pattern.compile(EKMExpression);
        Matcher m = p.matcher(script);
        
        String origStr = ""; 
        String EKMExpressionStr = ""; 
        boolean found = false; 

        while(m.find()){
            origStr = m.group();
            EKMExpressionStr = m.group(); 
            if(!checkPrev(m.start(), script)){
                found = true; 
                continue;
            }
            
            String newStr = EKMExpressionStr;
            // Example: "EnterpriseKnoxManager . getInstance( )" becomes "EnterpriseKnoxManager .
            // getInstance( " plus "contextInfo)", and then the method name is switched to
            // createInstance.
            String inter = newStr.substring(0, newStr.indexOf(")")); 
            inter += "contextInfo)";
            inter = inter.replace("getInstance", "createInstance");
            output = output.replace(origStr, inter); 
            found = true; 
        }
        
        if(!found){
            Logger.debug(TAG, "NOT FOUND - for getEKM");
        }
        
        return output; 
    }

    /**
     * Unlike the other passes, this one does not call checkPrev, so every match is rewritten.
     */
    private static String preProcessInternal_KCM(String script) {
        // case 3
        //e.g., "A.getKnoxContainerManager(context,license)"
        //e.g., knoxContainerMgr.getKnoxContainerManager(context,license)
        
        Logger.debug(TAG, "######## @preProcessInternal_KCM ########"); 
        
        String output = script; 
        String KCMExpression = "";

        // A leading identifier is required, along with exactly two arguments, neither containing a
        // comma or parenthesis.
        KCMExpression += "(" + "[\\w]+" + ")" +
        "(" + "[\\s]*" + ")" +
        "(" + "[.]" + ")" +
        "(" + "[\\s]*" + ")" +
        "(" + "getKnoxContainerManager" + ")" +
        "(" + "[\\s]*" + ")" +
        "(" + "[(]" + ")" +
        "(" + "[\"\\w\\s-_$]*" + ")"+
        "(" + "[,]" + ")" +
        "(" + "[\"\\w\\s-_$]*" + ")"+
        "(" + "[)]" + ")" ;

        Pattern p = Pattern.compile(KCMExpression);
        Matcher m = p.matcher(script);
        
        String origStr = ""; 
        String KCMExpressionStr = ""; 
        boolean found = false; 

        while(m.find()){
            origStr = m.group();
            KCMExpressionStr = m.group(); 
            
            String newStr = KCMExpressionStr; 
            // Example: "A.getKnoxContainerManager(context,license)" gives arg2 "license" (after
            // the comma, without the closing ')'), arg1 "context", and name
            // "A.getKnoxContainerManager". The result is "A.getKnoxContainerManager(context,new
            // android.app.enterprise.ContextInfo(contextInfo.mCallerUid,license))".
            String arg2  = newStr.substring(newStr.indexOf(",")+1, newStr.length()-1); 
            String arg1  = newStr.substring(newStr.indexOf("(")+1, newStr.indexOf(","));
            String name = newStr.substring(0, newStr.indexOf("(")); 
            String inter = name+"("; 
            inter += arg1 + "," + "new android.app.enterprise.ContextInfo(contextInfo.mCallerUid," + arg2+")";
            inter += ")";
            
            output = output.replace(origStr, inter); 
            found = true; 
        }
        
        if(!found){
            Logger.debug(TAG, "NOT FOUND - for getKnoxContainerManager");
        }
        
        return output; 
    }

    
    private static String preProcessInternal_type2replacement(String script){
        // case 4
        // e.g., "SEAMS.getInstance(context)"
        Logger.debug(TAG, "######## @preProcessInternal_type2replacement ########"); 
        
        String type2Expression = "";

        // Matches Identifier.getInstance with at most one argument. Which rewrite applies depends
        // on the identifier before the dot.
        type2Expression += "(" + "[\\w]+" + ")" +
        "(" + "[\\s]*" + ")" +
        "(" + "[.]" + ")" +
        "(" + "[\\s]*" + ")" +
        "(" + "getInstance" + ")" +
        "(" + "[\\s]*" + ")" +
        "(" + "[(]" + ")" +
        "(" + "[\"\\w\\s-_$]*" + ")"+
        "(" + "[)]" + ")" ;


        // Classes in this set get contextInfo as their first argument and have getInstance renamed
        // to createInstance.
        HashSet<String> typeA_Member = new HashSet<String>(); 
        typeA_Member.add("SEAMS");
        typeA_Member.add("AuditLog");
        typeA_Member.add("DeviceSettingsPolicy");
        typeA_Member.add("CertificatePolicy");
        typeA_Member.add("KnoxEnterpriseLicenseManager");
        typeA_Member.add("SmartCardBrowserPolicy");
        typeA_Member.add("SmartCardEmailPolicy");
        typeA_Member.add("EnterpriseLicenseManager");
        // EnterpriseDeviceManager is skipped here 
        typeA_Member.add("LockscreenOverlay");
        typeA_Member.add("MultiUserManager");

        // Classes in this set get contextInfo as their first argument but keep the getInstance
        // name.
        HashSet<String> typeB_Member = new HashSet<String>(); 
        typeB_Member.add("KioskMode");

        Pattern p = Pattern.compile(type2Expression);

        Matcher m = p.matcher(script);
        String output = script;

        boolean found = false; 

        while(m.find()){
            String origStr = m.group(); 
            String  str = m.group(); 


            // The text before the first dot is trimmed, so "SEAMS .getInstance(c)" still
            // classifies as SEAMS.
            String type2Classifier = str.substring(0, str.indexOf(".")).trim(); 

            if(!checkPrev(m.start(), script)){
                found = true;
                continue;
            }
            
//          DIFFERENT TREATMENT FOR TYPE A AND TYPE B    

            if(checkMember(typeA_Member, type2Classifier)){
                Logger.debug(TAG, "adding contextInfo to type2 policy object creator...");
                String static_Left = str.substring(0, str.indexOf("(")+1); 
                String static_Right = str.substring(str.indexOf("(")+1,str.length()); 
                // Example: "SEAMS.getInstance(context)" splits into "SEAMS.getInstance(" and
                // "context)". This becomes "SEAMS.getInstance(contextInfo,context)" and then
                // "SEAMS.createInstance(contextInfo,context)".
                String newStr = static_Left+"contextInfo," + static_Right;
                newStr = newStr.replace("getInstance", "createInstance"); 
                output = output.replace(origStr, newStr);
            }
            else if(checkMember(typeB_Member, type2Classifier)){
                Logger.debug(TAG, "adding contextInfo to type2 policy object creator...");
                String static_Left = str.substring(0, str.indexOf("(")+1); 
                String static_Right = str.substring(str.indexOf("(")+1,str.length()); 
                String newStr = static_Left+"contextInfo," + static_Right;
                output = output.replace(origStr, newStr);
            }
            // Identifiers in neither set are left unchanged but still count as found.
            found = true;
        }

        if(!found){
            Logger.debug(TAG, "NOT FOUND - for type 2 conversion");
        }

        return output;
    }
    
    private static String preProcessInternal_staticAPIs(String script_orig){
        String script = script_orig;
        
        Logger.debug(TAG, "@preProcessInternal_staticAPIs"); 

        // The arguments are the argument count to match, the position to act on, and the mode (0
        // wraps the argument in a new ContextInfo, 1 inserts contextInfo). For example,
        // removeContainer(id) becomes removeContainer(new
        // android.app.enterprise.ContextInfo(contextInfo.mCallerUid,id)).
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.createContainer", 2, 0, 1);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.createContainer", 1, 0, 1);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.removeContainer", 1, 0, 0);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.addConfigurationType", 2, 1, 1);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.getConfigurationTypeByName", 1, 0, 1);
        // Zero-argument entries insert at position 0, so getContainers() becomes
        // getContainers(contextInfo).
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.getConfigurationTypes", 0, 0, 1);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.getConfigurationType", 1, 0, 1);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.changeContainerOwner", 2, 0, 0);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.resetContainerPolicies", 1, 0, 0);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.getContainers", 0, 0, 1);
        script = preProcessInternal_staticAPIs_helper(script, "KnoxContainerManager.removeConfigurationType", 1, 0, 1);
        
        return script;
    }
    
    private static String preProcessInternal_staticAPIs_helper(String script, String origExpression, int numArgs, int index, int replaceType){
        // REPLACETYPE 
        // 0 : replace 
        // 1 : add     
        // INDEX : position of the argument to replace or to insert at
        boolean found = false; 

        String Expression = "";

        // origExpression must hold exactly one dot. The class and method names go into the regex
        // unescaped.
        String object = "("+origExpression.split("\\.")[0]+")";
        String method = "("+origExpression.split("\\.")[1]+")";

        Expression += object +
        "([\\s]*)" +
        "([.])" +
        "([\\s]*)" +
        method+
        "([\\s]*)" + "([(])" ;

        // With no arguments, only whitespace may appear between the parentheses.
        if(numArgs == 0){
            Expression += "("  + "[\\s]*" + ")"; 
        }

        for(int i = 0; i<numArgs; i++){
            // Unlike the other passes, this argument class also accepts single quotes. Commas are
            // added only between arguments, so exactly numArgs arguments match.
            Expression += "("  + "['\"\\w\\s-_$]*" + ")"; 
            if(i+1 < numArgs){
                Expression += "([,])"; 
            }
        }

        Expression += "([)])"; 

        Pattern p = Pattern.compile(Expression);

        Matcher m = p.matcher(script);
        String output = script;

        String origStr = ""; 
        String newsubStr = ""; 

        while(m.find()){
            origStr = m.group(); 
            newsubStr = m.group(); 

            if(!checkPrev(m.start(), script)){
                found = true; 
                continue;
            }
            
            // The rebuilt call replaces every occurrence of the original text in output.
            newsubStr = replaceHelper(newsubStr, index, replaceType);

            output = output.replace(origStr, newsubStr);
            found = true; 
        }

        if(!found){
            Logger.debug(TAG, "NOT FOUND - for "+origExpression);
        }

        return output; 
    }
    


    /**
     * input is a full call like "Name.method(a,b)". fName is everything before the first '(', and
     * arg0 is the text between that '(' and the final character. Arguments are split on commas and
     * not trimmed, so their spacing is kept. Example: addConfigurationType(ctx,list) with index 1
     * and type 1 becomes addConfigurationType(ctx,contextInfo,list).
     */
    private static String replaceHelper(String input, int index, int type){
        ArrayList<String> finalParams; 

        String fName = input.substring(0, input.indexOf("("));
        String arg0 =  input.substring(input.indexOf("(")+1,input.length()-1);
        String [] params = arg0.split(","); 

        // A blank argument list becomes an empty list; otherwise splitting "" would yield one
        // empty argument and inserting would produce "(contextInfo,)"-style output.
        if(arg0.matches("([\\s]*)")){
            finalParams = new ArrayList<String>();
        }
        else{       
            finalParams = new ArrayList<String>(Arrays.asList(params));
        }

        if(type == 1){
            finalParams.add(index, "contextInfo");
        }
        else if(type == 0){
            String newParam = "new android.app.enterprise.ContextInfo(contextInfo.mCallerUid," + finalParams.get(index)+ ")";
            finalParams.set(index, newParam);
        }
        else{
            // ERROR
            Logger.debug(TAG, "@replaceHelper - Internal Error"); 
            // Modes other than 0 or 1 return null.
            return null; 
        }

        StringBuffer arg0Formulated = new StringBuffer(); 
        arg0Formulated.append(fName);
        arg0Formulated.append("("); 
        for(int i = 0; i<finalParams.size(); i++){
            arg0Formulated.append(finalParams.get(i));
            if(i+1 < finalParams.size()){
                arg0Formulated.append(",");
            }
        }
        
        arg0Formulated.append(")"); 

        return arg0Formulated.toString(); 
    }

    /**
     * Returns false when the character before the match is anything other than '=', space, '.',
     * newline or tab. For example, "x=SEAMS.getInstance(c)" passes, while
     * "(EnterpriseDeviceManager(c)" fails because of the '('.
     */
    private static boolean checkPrev(int position, String script){
        // Matches starting at index 0 or 1 skip the character test and pass.
        if( (position-1) > 0){
            char prevChar = script.charAt(position - 1);

            Logger.debug(TAG, "@checkPrev - checking the previous character");
            
            if(prevChar != '=' && 
               prevChar != ' ' &&
               prevChar != '.' &&
               prevChar != '\n' &&
               prevChar != '\t'){
                Logger.debug(TAG, "@checkPrev - unpermitted special character present");
                return false; 
            }
            
            Logger.debug(TAG, "@checkPrev - pass");

            return true; 
        }
        else{

            Logger.debug(TAG, "@checkPrev - not checking because beginning of script");
            
            return true; 
        }
    }


    /**
     * Exact, case-sensitive lookup of the trimmed class name; it also logs the outcome.
     */
    private static boolean checkMember(HashSet<String> set, String val){
        if(set.contains(val)){
            Logger.debug(TAG, "@checkMember - " + val + " is in the member");
            return true;
        }
        else{
            Logger.debug(TAG, "@checkMember - " + val + " is NOT in member");
            return false; 
        }
    }

}
