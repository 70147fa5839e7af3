package com.testin.agent.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Testin crash SDK's ReportBody: one report as sent to /cpi/crash,
 * {"type": "submit"|"exception", "content": {...}}.
 */
public class ReportBody {
	private String type = "";
	private JSONObject content = new JSONObject();

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("type", type);
			o.put("content", content);
		} catch (JSONException e) {
			// 键都是固定的字符串，不会发生
		}
		return o;
	}
}
