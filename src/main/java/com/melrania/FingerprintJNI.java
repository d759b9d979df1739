/*
 * Entry API for callers that pass JSON as strings. Each method parses its string arguments into a
 * JSONObject, forwards the call to FPAPI.get(), and turns any JSON result back into a string.
 */
package com.melrania;

import org.json.JSONObject;

public class FingerprintJNI extends FingerprintBase
{	
	public void openHub(String id, String param)
	{ 
		// Starts as an empty object, so a parse failure, whose exception is swallowed, still
		// forwards {} instead of aborting. sendMessage, metric, reportProgress, saveData,
		// parentGate and sendMove use the same fallback.
		JSONObject jparam = new JSONObject();
		try { jparam = new JSONObject(param); } catch (Exception e) { } 
		FPAPI.get().openHub(id, jparam);
	}
	
	public void sendMessage(String id, final String arguments, boolean bInteractive)
	{
		JSONObject jarguments = new JSONObject();
		try { jarguments = new JSONObject(arguments); } catch (Exception e) { }
		FPAPI.get().sendMessage(id, jarguments, bInteractive);
	}
	
	public void metric(String id, String parameters) 		
	{ 
		JSONObject jparameters = new JSONObject();
		try { jparameters = new JSONObject(parameters); } catch (Exception e) { }
		FPAPI.get().metric(id, jparameters); 
	}

	@Override
	public void metricScreen(String id)    				{ FPAPI.get().metricScreen(id); }
	
	public void reportProgress(String id, String parameters)
	{ 
		JSONObject jparameters = new JSONObject();
		try { jparameters = new JSONObject(parameters); } catch (Exception e) { }
		FPAPI.get().reportProgress(id,jparameters); 
	}
	
	public String avatarDescription() 
	{ 
		return FPAPI.get().avatarDescription().toString();
	}
	
	public void saveData(String dataID, final String data)
	{
		JSONObject jdata = new JSONObject();
		try { jdata = new JSONObject(data); } catch (Exception e) { }
		FPAPI.get().saveData(dataID, jdata); 
    }
	
    /**
     * A null JSONObject from FPAPI stays null rather than becoming the string "null". Otherwise
     * the compact JSON text is returned.
     */
    public String loadData(String dataID)
    {
        String result = null;
    	JSONObject data = FPAPI.get().loadData(dataID);
    	if(data != null)
    		result = data.toString(); 
    	return result;
    }
	
	public int upload(String path, String data)
	{ 
		// String.getBytes() encodes the text in the platform default charset before it is handed
		// on.
		return FPAPI.get().upload(path, data.getBytes()); 
	}
	
	public void parentGate(final String options)
	{
		JSONObject joptions = new JSONObject();
		try { joptions = new JSONObject(options); } catch (Exception e) { }
		FPAPI.get().parentGate(joptions); 
	}
	
	public void sendMove(final String data)
	{
		JSONObject jdata = new JSONObject();
		try { jdata = new JSONObject(data); } catch (Exception e) { }
		FPAPI.get().sendMove(jdata); 
	}
}
