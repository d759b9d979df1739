/*
 * Shared base for the Fingerprint entry classes that forwards create, back-press, login, screen
 * metrics, data deletion, hub-button visibility and resolve results to FPAPI.get(). onResume,
 * onPause and onDestroy have empty bodies here, so a subclass that calls super for them reaches
 * nothing further.
 */
package com.melrania;

import android.app.Activity;

import org.json.JSONObject;

public class FingerprintBase
{	
	public void 		onCreate(Activity activity, JSONObject fpOptions)	
						{	FPAPI.get().onCreate(activity,fpOptions); 			}
	public void 		onResume(Activity activity)							
						{														}
	public void 		onPause()											
						{														}
	public void 		onDestroy()											
						{														}
	public boolean 		onBackPressed() 									
						{	return FPAPI.get().onBackPressed(); 				} 
	public void 		login()												
						{	FPAPI.get().login();								}
	public void 		metricScreen(String id)								
						{	FPAPI.get().metricScreen(id);						}
	public void 		awardFingerprintPoints(int points)    				{ }
	public void			deleteData(String dataID)							
						{	FPAPI.get().deleteData(dataID); 					}
	public void 		showHubButton(boolean bShow)						
						{ 	FPAPI.get().showHubButton(bShow);					}
	public void 		setResolveResult(String result)						
						{	FPAPI.get().setResolveResult(result);				}
}
