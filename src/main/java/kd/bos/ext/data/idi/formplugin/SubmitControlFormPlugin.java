/*
 * Applies data-insight control on workflow approval pages in two steps. When approval page data is
 * created for an audit task, the scheme numbers of its advanced application schemes are joined
 * with commas and kept in the page cache. Before submission, those numbers go with the cached bill
 * key and entity number to a remote bill-control service. A force reply cancels the submit and
 * shows an error notification, and a confirm reply lets it through with confirmation text placed
 * in the submit parameters. A missing input, a failed call or any other reply lets the submit
 * proceed without tips.
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.IApproverPageEventListener;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

public class SubmitControlFormPlugin extends AbstractWorkflowPlugin implements IApproverPageEventListener{

	@Override
	public void customEvent(CustomEventArgs e) {		
		if (e != null && "pagecacheKeyForSubmit".equals(e.getKey()) && e instanceof BeforeSubmitCustomEventArgs) {
			BeforeSubmitCustomEventArgs bsc = (BeforeSubmitCustomEventArgs) e;			
			String billId = this.getPageCache().get("businesskey");
			String entityNumber = this.getPageCache().get("entitynumber");
			String schemaNumber = getIDISchemaNumbers();
			List<String> schemaNumberList;
			// Splits only when a comma appears after the first character. "A,B" gives [A, B] in a
			// fixed-size list, while a value that starts with a comma is kept whole as one entry.
			if (StringUtils.isNotEmpty(schemaNumber) && schemaNumber.indexOf(",") > 0) {
				schemaNumberList = Arrays.asList(schemaNumber.split(","));
			} else {
				schemaNumberList = new ArrayList<>(2);
				if (StringUtils.isNotEmpty(schemaNumber)) {
					schemaNumberList.add(schemaNumber);
				}
			}
			// Without a bill key, an entity number or scheme numbers, the submit is neither
			// cancelled nor given confirm tips.
			if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(billId) || CollectionUtils.isEmpty(schemaNumberList)) {
				bsc.setCancel(false);
				bsc.setShowConfirmTips(false);
				return;
			}
			// billId must parse as a long. Long.valueOf runs outside the try, so a non-numeric key
			// throws from this handler.
			Object[] params = new Object[] { Long.valueOf(billId), entityNumber, schemaNumberList};
			String result = null;
			// A failed call is logged and leaves result null, which ends in the pass-through
			// branch below.
			try {
				result = (String)DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "billControl", params);
			} catch (Exception ex) {
				logger.error(ex);
			}
			Map<String, String> kv = null;
			if (StringUtils.isNotEmpty(result)) {
				kv = processResult(result);
			}
			if (kv != null) {
				// A force entry cancels the submission and shows its text as an error. Otherwise
				// the confirm text goes into the submit parameters under confirmTips, and the map
				// is created first when the event carries none.
				boolean isCancel = kv.containsKey("force");
				bsc.setCancel(isCancel);
				if (isCancel) {
					// 强控
					this.getView().showErrorNotification(kv.get("force"));
					bsc.setShowConfirmTips(false);
				} else {
					// 确认提示
					bsc.setShowConfirmTips(true);
					Map<String,Object> submitParamMap = bsc.getSubmitParams();
					if(submitParamMap==null){
						submitParamMap = new HashMap<>(10);
						bsc.setSubmitParams(submitParamMap);
					}
					submitParamMap.put("confirmTips", kv.get("confirm"));
				}
			} else {
				bsc.setCancel(false);
				bsc.setShowConfirmTips(false);
			}
		} else if (e instanceof AfterCreatNewDataForApprovalCustomEvent) {
			// 加载时进行处理
			AfterCreatNewDataForApprovalCustomEvent acd = (AfterCreatNewDataForApprovalCustomEvent)e;
			FlowElement fe = acd.getFlowElement();
            // Only audit tasks supply scheme numbers. For other element types the cache stays
            // unset, so the submit branch later finds no schemes and lets the submit pass.
            if ("AuditTask".equalsIgnoreCase(fe.getType())) {
            	AuditTask at = (AuditTask) fe;
            	AdvAppSchemeModel advAppSchemeModel = at.getAdvAppSchemeModel();
            	if (advAppSchemeModel != null) {
                    List<AdvAppScheme> advAppSchemeList = advAppSchemeModel.getAdvAppSchemes();
                    if (CollectionUtils.isNotEmpty(advAppSchemeList)) {
                        StringBuilder sb = new StringBuilder();
                        // Each scheme number gets a leading comma and substring(1) drops the first
                        // one, so schemes X and Y are cached as "X,Y".
                        for (AdvAppScheme advAppScheme : advAppSchemeList) {
                            sb.append(',').append(advAppScheme.getSchemeNumber());
                        }
                        if (sb.length() > 0) {
                            putIDISchemaNumbers(sb.substring(1));
                        }
                    }
                }
            }
		}
	}
	
	private void putIDISchemaNumbers(String schemaNumber) {
		this.getPageCache().put("idiSchemaNumber", schemaNumber);
	}
	
	private String getIDISchemaNumbers() {
		return this.getPageCache().get("idiSchemaNumber");
	}
	
	/**
	 * Returns a one-entry map keyed by force or confirm. It returns null when status is not
	 * succeed, when title or content is empty, or when controlStatus is neither value.
	 */
	private Map<String,String> processResult(final String result) {
		Map<?,?> map = JSON.parseObject(result,Map.class);
		String controlStatus = (String)map.get("controlStatus");
		String status = (String)map.get("status");
		String title = (String)map.get("title");
		List<String> content = (List<String>)map.get("content");
		// succeed 表示返回数据
		if ("succeed".equals(status) && !isEmpty(title,content)) {
			// 强控
			if ("force".equals(controlStatus)) {
				// Example: title T with content [a, b] gives "T:" followed by CRLF, then "    a"
				// and "    b", each indented four spaces and ending in CRLF.
				String contentMsg = this.parseToString(content, true, 4);
				contentMsg = title + ":\r\n" + contentMsg;
				Map<String,String> resultMap = new HashMap<>(2);
				resultMap.put("force", contentMsg);
				return resultMap;
			}
			// 弱控
			if ("confirm".equals(controlStatus)) {
				// The confirm text leaves out the title: the lines have no indent, each ends in
				// CRLF, and one more CRLF is appended.
				String contentMsg = this.parseToString(content, true);
				contentMsg = contentMsg + "\r\n";
				Map<String,String> resultMap = new HashMap<>(2);
				resultMap.put("confirm", contentMsg);
				return resultMap;
			}
		}
		return null;
	}
	
	private boolean isEmpty(String title,List<?> content) {
		return title == null || "".equals(title) || content == null || content.isEmpty();
	}
	
	private String parseToString(List<String> content,boolean wrap) {
		return this.parseToString(content, wrap, 0);
	}
	
	/**
	 * Appends each line after indent spaces and ends it with CRLF. When wrap is false, both indent
	 * and separator are dropped, so the lines are simply joined.
	 */
	private String parseToString(List<String> content,boolean wrap,int indent) {
		StringBuilder blank = new StringBuilder();
        String separator = "";
        if (wrap) {
            for (int i = 0; i < indent; i++) {
                blank.append(" ");
            }
            separator = "\r\n";
        }
		StringBuilder sb = new StringBuilder();
        String prefixed = blank.toString();
        for (int i = 0; i < content.size(); i++) {
            String msgLine = content.get(i);
            sb.append(prefixed);
            sb.append(msgLine);
            sb.append(separator);
        }
        return sb.toString();
	}
	
}
