/*
 * Validates workflow process designs that contain auto smart-approve insight nodes. validatePlugin
 * walks the supplied flow elements and, for each element whose type is IDIAutoSmartApprove, runs
 * four checks: entity, decision options, insight scheme and extension property. Every problem
 * becomes a WFValidationError in one shared list; nothing is thrown. The checks share the
 * decisionNumberSet field, which is cleared per node, filled by validateDecisionOptions and then
 * read by the extension-property checks, so validateDecisionOptions must run before
 * validateExtProperty for each node. Because the set is instance state, concurrent calls on one
 * instance would share it.
 */
package kd.bos.ext.data.idi.formplugin.autoapprove;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFValidationError;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class DataNodeValidatePlugin implements IWorkflowPlugin {

	private static final Log log = LogFactory.getLog(DataNodeValidatePlugin.class);

	/**
	 * Element type that marks a node for these checks; every other flow element is skipped.
	 */
	private static final String NODE_TYPE = "IDIAutoSmartApprove";

	/**
	 * Holds the decision option numbers of the node currently being checked. The default and
	 * custom checks use it to confirm that each auto-approve outcome maps to an option defined on
	 * the node.
	 */
	private Set<String> decisionNumberSet = new HashSet<>(4);

	@Override
	public List<WFValidationError> validatePlugin(Map<String, Object> param) {
		List<WFValidationError> errors = new ArrayList<>(10);
		List<FlowElement> flowElements = (List<FlowElement>)param.get("flowElements");
		if (flowElements == null || flowElements.isEmpty()) {
			return errors;
		}
		String processNumber = (String)param.get("processNumber");
		String processEntityNumber = (String)param.get("entityNumber");

		log.info("DataNodeValidatePlugin start, processNumber: {}", processNumber);

		for (FlowElement element : flowElements) {
			if (!NODE_TYPE.equals(element.getType())) {
				continue;
			}
			AuditTask auditTask = (AuditTask)element;
			// 决策项编码按节点收集
			decisionNumberSet.clear();

			// This localized label is the object name of every error raised for this node, so
			// errors from different nodes can be told apart.
			String nodeName = String.format(ResManager.loadKDString("洞察节点（%1$s）",
					"DataNodeValidatePlugin_12", "bos-ext-data", new Object[0]), auditTask.getName());

			// 校验1：审批单据不能为空，且必须和流程单据一致
			validateEntityNumber(errors, auditTask, nodeName, processNumber, processEntityNumber);

			// 校验2：自动智审决策项校验
			validateDecisionOptions(errors, auditTask, nodeName, processNumber);

			// 校验3：洞察方案设置
			validateIDISchemaConfig(errors, auditTask, nodeName, processNumber);

			// 校验4：扩展属性自动智审配置校验
			validateExtProperty(errors, auditTask, nodeName, processNumber);

		}

		return errors;
	}

	/**
	 * An empty node entity gives a "bill empty" error. A mismatch is only checked when the process
	 * entity number is present, so an empty process entity accepts any node entity.
	 */
	private void validateEntityNumber(List<WFValidationError> errors, AuditTask auditTask, String nodeName,
			String processNumber, String processEntityNumber) {
		String entityNumber = auditTask.getEntityNumber();
		if (StringUtils.isEmpty(entityNumber)) {
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("基本信息", "DataNodeValidatePlugin_0", "bos-ext-data", new Object[0]),
					ResManager.loadKDString("单据为空", "DataNodeValidatePlugin_1", "bos-ext-data", new Object[0]));
		} else {
			if (WfUtils.isNotEmpty(processEntityNumber) && !processEntityNumber.equals(entityNumber)) {
				addError(errors, processNumber, nodeName,
						ResManager.loadKDString("基本信息", "DataNodeValidatePlugin_0", "bos-ext-data", new Object[0]),
						ResManager.loadKDString("单据与流程单据不一致", "DataNodeValidatePlugin_2", "bos-ext-data", new Object[0]));
			}
		}
	}

	/**
	 * An empty option list gives one error and returns with the set still empty, so the later
	 * default check also reports Consent and Reject as undefined. A number is collected before the
	 * required-field check. For example, an option numbered Consent with a blank name still counts
	 * as defined, while it also raises a missing-name error.
	 */
	private void validateDecisionOptions(List<WFValidationError> errors, AuditTask auditTask, String nodeName,
			String processNumber) {
		List<DecisionOption> decisionOptionList = auditTask.getDecisionOptions();
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("决策项", "DataNodeValidatePlugin_3", "bos-ext-data", new Object[0]),
					ResManager.loadKDString("审批决策项为空", "DataNodeValidatePlugin_4", "bos-ext-data", new Object[0]));
			return;
		}

		for (DecisionOption option : decisionOptionList) {
			// 收集所有决策项编码
			String number = option.getNumber();
			if (StringUtils.isNotEmpty(number)) {
				decisionNumberSet.add(number);
			}
			String validateResult = validateDecisionOptionMustInput(option);
			if (validateResult != null) {
				addError(errors, processNumber, nodeName,
						ResManager.loadKDString("决策项", "DataNodeValidatePlugin_3", "bos-ext-data", new Object[0]),
						String.format(ResManager.loadKDString("审批决策项「%1$s」为空",
								"DataNodeValidatePlugin_5", "bos-ext-data", new Object[0]), validateResult));
				continue;
			}
			String decisionScene = option.getDecisionScene();
			// 检查决策项场景
			if ("rejectToAllAuditNode".equals(decisionScene) || "rejectToSubmitNode".equals(decisionScene)) {
				// Only the two reject scenes need reject target nodes; other scenes pass without
				// this check.
				List<SelectNodesModel> rejectOptions = option.getRejectOptions();
				if (rejectOptions == null || rejectOptions.isEmpty()) {
					addError(errors, processNumber, nodeName,
							ResManager.loadKDString("决策项", "DataNodeValidatePlugin_3", "bos-ext-data",
									new Object[0]),
							ResManager.loadKDString("审批决策项驳回时可选节点为空",
									"DataNodeValidatePlugin_6", "bos-ext-data", new Object[0]));
					continue;
				}
			}
		}
	}

	/**
	 * Returns the localized label of the first missing field, checked in the order number, name,
	 * scene, or null when all are present. Name uses isBlank, so a name of only spaces fails,
	 * while number and scene fail only when empty.
	 */
	private String validateDecisionOptionMustInput(DecisionOption option) {
		String number = option.getNumber();
		String decisionScene = option.getDecisionScene();
		String name = option.getName();
		if (StringUtils.isEmpty(number)) {
			return ResManager.loadKDString("决策项编码", "DataNodeValidatePlugin_7", "bos-ext-data", new Object[0]);
		}
		if (StringUtils.isBlank(name)) {
			return ResManager.loadKDString("决策项名称", "DataNodeValidatePlugin_8", "bos-ext-data", new Object[0]);
		}
		if (StringUtils.isEmpty(decisionScene)) {
			return ResManager.loadKDString("决策场景", "DataNodeValidatePlugin_9", "bos-ext-data", new Object[0]);
		}
		return null;
	}


	/**
	 * Reports at most one error. A missing model or a disabled switch stops here; otherwise an
	 * error is raised only when the scheme list is null or empty.
	 */
	private void validateIDISchemaConfig(List<WFValidationError> errors, AuditTask auditTask, String nodeName,
			String processNumber) {
		// 洞察方案设置是否开启
		AdvAppSchemeModel advAppSchemeModel = auditTask.getAdvAppSchemeModel();
		if (advAppSchemeModel == null || !advAppSchemeModel.isAdvAppSchemeWhenMatch()) {
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("洞察方案", "DataNodeValidatePlugin_17", "bos-ext-data", new Object[0]),
					ResManager.loadKDString("未开启洞察审批开关", "DataNodeValidatePlugin_18", "bos-ext-data", new Object[0]));
			return;
		} else {
			// 洞察方案是否配置
			List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
			if (advAppSchemes == null || advAppSchemes.isEmpty()) {
				addError(errors, processNumber, nodeName,
						ResManager.loadKDString("洞察方案", "DataNodeValidatePlugin_17", "bos-ext-data", new Object[0]),
						ResManager.loadKDString("未配置洞察方案", "DataNodeValidatePlugin_19", "bos-ext-data", new Object[0]));
			}
		}
	}

	private void validateExtProperty(List<WFValidationError> errors, AuditTask auditTask, String nodeName,
			String processNumber) {
		// 扩展属性自动智审配置校验
		Map<String, ExtendAttributeGroup> extAttrGroup = auditTask.getExtAttrGroup();
		// A missing group is treated the same as a disabled one: both give the "not enabled" error
		// and stop.
		ExtendAttributeGroup autoSmartApproveSetting = extAttrGroup.get("autosmartapprovesetting");

		// 检查扩展属性是否开启
		boolean groupEnable = false;
		if (autoSmartApproveSetting != null) {
			groupEnable = autoSmartApproveSetting.isGroupEnable();
		}
		if (!groupEnable) {
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("扩展属性", "DataNodeValidatePlugin_13", "bos-ext-data", new Object[0]),
					ResManager.loadKDString("未开启自动智审配置", "DataNodeValidatePlugin_14", "bos-ext-data", new Object[0]));
			return;
		}
		// 检查自动智审配置
		Map<String, Object> extAttrValue = autoSmartApproveSetting.getExtAttrValue();
		// Zero means no custom configuration. For example, scenesetting {"saveValue":"1024"}
		// yields 1024 and the database check, while a missing scenesetting or a blank saveValue
		// keeps 0 and the default check.
		long extPropertyId = 0;
		if (extAttrValue != null) {
			String sceneSetting = (String)extAttrValue.get("scenesetting");
			if (StringUtils.isNotBlank(sceneSetting)) {
				JSONObject setting = JSONObject.parseObject(sceneSetting);
				String saveValue = setting.getString("saveValue");
				if (StringUtils.isNotBlank(saveValue)) {
					extPropertyId = Long.parseLong(saveValue);
				}
			}
		}
		if (extPropertyId == 0) {
			// 使用默认配置
			validateDefaultDecisionValues(errors, nodeName, processNumber);
		} else {
			// 查询db中自定义配置
			validateExtPropertyDecisionValues(errors, extPropertyId, nodeName, processNumber);
		}
	}

	// ================ 默认配置校验 ================
	private void validateDefaultDecisionValues(List<WFValidationError> errors, String nodeName, String processNumber) {
		// 检查同意是否在决策项中定义与配置
		if (!decisionNumberSet.contains("Consent")) {
			// The default configuration requires both Consent and Reject among the node's option
			// numbers; each missing one gets its own error.
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("扩展属性", "DataNodeValidatePlugin_13", "bos-ext-data", new Object[0]),
					String.format(ResManager.loadKDString("自动智审决策项「%1$s」在节点决策项中未定义",
							"DataNodeValidatePlugin_16", "bos-ext-data", new Object[0]), "Consent"));
		}
		// 检查驳回是否在决策项中定义与配置
		if (!decisionNumberSet.contains("Reject")) {
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("扩展属性", "DataNodeValidatePlugin_13", "bos-ext-data", new Object[0]),
					String.format(ResManager.loadKDString("自动智审决策项「%1$s」在节点决策项中未定义",
							"DataNodeValidatePlugin_16", "bos-ext-data", new Object[0]), "Reject"));
		}
	}

	// ================ 自定义配置校验 ================
	private void validateExtPropertyDecisionValues(List<WFValidationError> errors, long extPropertyId, String nodeName,
			String processNumber) {
		// 从QueryServiceHelper获取为orm表的值
		DynamicObject configObj = QueryServiceHelper.queryOne("idi_autoapprove_config",
				"reject_config_tag,topeople_config_tag,consent_config_tag", new QFilter[] {
						new QFilter("id", "=", extPropertyId) });

		// When no row matches the id, the node is checked as if no custom configuration were set.
		if (configObj == null) {
			// 如果配置数据不存在，使用默认配置
			validateDefaultDecisionValues(errors, nodeName, processNumber);
			return;
		}

		// 检查驳回/转交/同意开关
		String[] tagFields = { "reject_config_tag", "topeople_config_tag", "consent_config_tag" };

		// Each tag column holds JSON, and empty tags are skipped. Only an enabled tag with a
		// non-blank decisionValue is compared to the node's options. For example,
		// {"enable":true,"decisionValue":"Agree"} on a node with only Consent and Reject raises an
		// error naming Agree.
		for (String tagField : tagFields) {
			String tagJson = configObj.getString(tagField);
			if (StringUtils.isEmpty(tagJson)) {
				continue;
			}

			// A tag that fails to parse is logged and skipped, so it adds no validation error.
			try {
				JSONObject tag = JSONObject.parseObject(tagJson);
				boolean enable = tag.getBooleanValue("enable");

				if (enable) {
					// 检查decisionValue是否在决策项中定义了
					String decisionValue = tag.getString("decisionValue");
					if (StringUtils.isNotBlank(decisionValue) && !decisionNumberSet.contains(decisionValue)) {
						addError(errors, processNumber, nodeName,
								ResManager.loadKDString("扩展属性", "DataNodeValidatePlugin_13", "bos-ext-data",
										new Object[0]),
								String.format(ResManager.loadKDString("自动智审决策项「%1$s」在节点决策项中未定义",
										"DataNodeValidatePlugin_16", "bos-ext-data", new Object[0]), decisionValue));
					}
				}
			} catch (Exception e) {
				log.error("解析自动智审配置tag字段异常, field={}, value={}", tagField, tagJson, e);
			}
		}
	}

	/**
	 * Raises an error unless the model allows no participant or has a non-empty participant list.
	 * A null model counts as having no participants, with no allowance.
	 */
	private void validateParticipant(List<WFValidationError> errors, AuditTask auditTask, String nodeName,
			String processNumber) {
		ParticipatantModel participantModel = auditTask.getParticipant();
		boolean allowNone = participantModel != null && participantModel.isAllowNoneParticipant();
		if (!allowNone && (participantModel == null || participantModel.getParticipant() == null
				|| participantModel.getParticipant().isEmpty())) {
			addError(errors, processNumber, nodeName,
					ResManager.loadKDString("参与人", "DataNodeValidatePlugin_10", "bos-ext-data", new Object[0]),
					ResManager.loadKDString("参与人设置不能为空", "DataNodeValidatePlugin_11", "bos-ext-data", new Object[0]));
		}
	}

	private void addError(List<WFValidationError> errors, String processNumber, String nodeName, String objType,
			String info) {
		// Every error is built the same way: the process number as title, the node label as object
		// name, the check category as object type, and info type "error".
		WFValidationError error = new WFValidationError();
		error.setTitle(processNumber);
		error.setObjName(nodeName);
		error.setObjType(objType);
		error.setInfo(info);
		error.setInfoType("error");
		errors.add(error);
	}
}
