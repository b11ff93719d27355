/*
 * Builds a condition tree from JSON and wraps its root. create parses the string, and process
 * reads the object's single key. That key picks processOr or processAnd, which recurse through
 * process for each element of the arg array, or processCondition, which makes one leaf from a two-
 * or three-letter key. Malformed pieces become null and are dropped from their parent, so a bad
 * branch shrinks the tree instead of failing it, and only a null root makes create return null.
 */
package com.braratec.apps.lib.fss.action;

import android.util.Log;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeCondition implements ICondition{
	private static final boolean DEBUG=false;
	private static final String TAG="nc";

	private static final String NODE_ARGUMENT="arg";
	private static final String NODE_RESULT="rst";
	
	private ICondition mCondition=null;
	/**
	 * Holds the source JSON text, returned by toString.
	 */
	private String mDat=null;
	private NodeCondition(ICondition c){
		mCondition=c;
	}
	
	private static ICondition processOr(JSONObject jo, String key){
		ICondition ret=null;
		
		try {
			// Expects {"or":{"arg":[...],"rst":"..."}}; rst is optional and becomes the result
			// this node records.
			JSONObject joOr=jo.getJSONObject(key);
			JSONArray aArgs=joOr.getJSONArray(NODE_ARGUMENT);
			String rst=null;
			if(joOr.has(NODE_RESULT))
				rst=joOr.getString(NODE_RESULT);
			
			List<ICondition>orArgs=new ArrayList<ICondition>();
			for(int j=0;j<aArgs.length();j++){
				ICondition each=process(aArgs.getJSONObject(j));
				if(null!=each)
					orArgs.add(each);
			}
			ret=OrCondition.create(orArgs, rst);
			
		} catch (JSONException e) {
			Log.v(TAG, " data fucked : "+e.getMessage());
		}
		// The leading ! wraps the whole group, and a null group stays null.
		if('!'==key.charAt(0))
			ret=NagativeCondition.create(ret);
		
		return ret;
	}
	
	private static ICondition processAnd(JSONObject jo, String key){
		ICondition ret=null;
		
		try {
			JSONObject joAnd=jo.getJSONObject(key);
			JSONArray aArgs=joAnd.getJSONArray(NODE_ARGUMENT);
			String rst=null;
			if(joAnd.has(NODE_RESULT))
				rst=joAnd.getString(NODE_RESULT);
			
			List<ICondition>andArgs=new ArrayList<ICondition>();
			for(int j=0;j<aArgs.length();j++){
				ICondition each=process(aArgs.getJSONObject(j));
				if(null!=each)
					andArgs.add(each);
			}
			ret=AndCondition.create(andArgs, rst);
			
		} catch (JSONException e) {
			Log.v(TAG, " data fucked : "+e.getMessage());
		}
		if('!'==key.charAt(0))
			ret=NagativeCondition.create(ret);
		
		return ret;
	}
	
	/**
	 * Key layout is [!]<target><test>; for example "!se" with arg "0" gives a negated
	 * size-equals-zero LongCondition. arg is a string even for numeric targets and is parsed by
	 * each branch.
	 */
	private static ICondition processCondition(JSONObject jo, String key){
		if(null==jo)
			return null;
		if(null==key)
			return null;
		
		ICondition ret=null;
		boolean isNegated=false;
		int tar=0;
		int type=0;
		
		int keyLen=key.length();
		if(3==keyLen){
			char flag=key.charAt(0);
			// Three-letter keys must start with !, and keys of any other length are not
			// conditions.
			if('!'!=flag)
				return null;
			
			isNegated=true;
			tar=key.charAt(1);
			type=key.charAt(2);
			
		}else if(2==keyLen){
			tar=key.charAt(0);
			type=key.charAt(1);
		}else{
			return null;
		}
		
		try {
			JSONObject joArg=jo.getJSONObject(key);
			String arg=joArg.getString(NODE_ARGUMENT);
			String rst=null;
			if(joArg.has(NODE_RESULT))
				rst=joArg.getString(NODE_RESULT);
			
			if(null==arg)
				return ret;
			
			// The target letter picks the condition class, and a test letter that class rejects
			// gives null, as does a numeric arg that does not parse.
			switch (tar) {
			case 'a':
			case 'c':
			case 'm':
			case 's':
				if(isNegated)
					ret=NagativeCondition.create(
							LongCondition.create(
									Long.valueOf(arg).longValue(), tar, type, rst)
									);
				else
					ret=LongCondition.create(
							Long.valueOf(arg).longValue(), tar, type, rst);
				break;
			case 'n':
			case 'o':
			case 'p':
			case 'z':
				if(isNegated)
					ret=NagativeCondition.create(
						StringCondition.create(arg, tar, type, rst)
						);
				else
					ret=StringCondition.create(arg, tar, type, rst);
				break;
			case 'd':
			case 'g':
			case 'u':
				if(isNegated)
					ret=NagativeCondition.create(
							IntegerCondition.create(Integer.valueOf(arg).intValue(), tar, type, rst)
							);
				else
					ret=IntegerCondition.create(Integer.valueOf(arg).intValue(), tar, type, rst);
				break;
			// Unknown target letters leave ret null.
			default:
				break;
			}
		} catch (JSONException | NumberFormatException e) {
			Log.v(TAG, " data fucked : "+key+" "+e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Returns the object's keys in iterator order, or null for an empty object; process relies on
	 * the count, not the order.
	 */
	public static String[] getNames(JSONObject jo){
		int length = jo.length();
		if(length == 0){
			return null;
		}else{
			Iterator<String> iterator = jo.keys();
			String[] names = new String[length];
			int i = 0;
			while(iterator.hasNext()) {
				names[i] = iterator.next();
				i += 1;
			}
			return names;
		}
	}
	private static ICondition process(JSONObject jo){
		if(null==jo)
			return null;
		
		ICondition ret=null;
		String[]keys=NodeCondition.getNames(jo);
		// An object with no keys or more than one key is rejected, since each node must name
		// exactly one operator or leaf.
		if(null==keys||1!=keys.length)
			return ret;
		String key=keys[0];
		
		if("or".equals(key)
			||"!or".equals(key)){
			ret=processOr(jo, key);
		}else if("and".equals(key)
			||"!and".equals(key)){
			ret=processAnd(jo, key);
		}else{
			ret=processCondition(jo, key);
		}
		
		return ret;
	}

	public static ICondition create(String s){
		ICondition cond=null;
		
		try {
			// Invalid JSON is swallowed and, like an empty tree, yields null.
			JSONObject jo=new JSONObject(s);
			
			cond=process(jo);
		} catch (JSONException e) {
		}
		
		NodeCondition ret=null;
		if(null!=cond){
			ret=new NodeCondition(cond);
			ret.mDat=s;
		}
		
		return ret;
	}
	
	public ICondition next(FileStat s){
		return this;
	}

	@Override
	public boolean check(FileStat s) {
		boolean ret = false;
		// create never wraps a null root.
		if(null==mCondition)
			return ret;
		ret=mCondition.check(s);
		
		return ret;
	}
	
	@Override
	public String toString(){
		return mDat;
	}
}
