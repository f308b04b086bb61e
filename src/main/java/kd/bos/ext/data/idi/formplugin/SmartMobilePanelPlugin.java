/*
 * Builds a mobile summary panel of data-insight results for the bill held in the page cache, and
 * can also open a signing form below it. When the form's data is created, the cached entity
 * number, bill key and comma-separated schema numbers go to a remote schema-summary call. The JSON
 * reply is turned into flex-panel metadata and pushed into the custom panel. A system parameter
 * read directly from the tenant database decides whether the signing form is shown in a container.
 * A tap on the summary row goes through onGetControl and click to a floating detail form that gets
 * the same three cached values.
 */
package kd.bos.ext.data.idi.formplugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class SmartMobilePanelPlugin extends AbstractMobFormPlugin {

	private static Log logger = LogFactory.getLog(SmartPanelPlugin.class);

	/**
	 * 自定义面板KEY
	 */
	protected String getCustomPanel() {
		// Key of the container whose metadata afterCreateNewData replaces with the generated
		// summary; subclasses may override it.
		return "dynamicpanel";
	}

	/**
	 * 调用 IDISchemaService.getSchemaSummary(DynamicObject, List<String>)
	 * 
	 * @return result
	 */
	protected String getResult() {
		String entityNumber = getEntityNumber();
		String billId = getBillId();
		String schemaNumber = getSchemaNumber();
		List<String> schemaNumberList = new ArrayList<>();
		// Splits the cached schema value on commas and drops empty pieces, so "A,,B" becomes [A,
		// B]. An empty or absent value leaves the list empty, and the service then gets no schema
		// numbers.
		if (!StringUtils.isEmpty(schemaNumber)) {
			if (schemaNumber.contains(",")) {
				String[] numbers = schemaNumber.split(",");
				for (String number : numbers) {
					if (!StringUtils.isEmpty(number)) {
						schemaNumberList.add(number);
					}
				}
			} else {
				schemaNumberList.add(schemaNumber);
			}
		}
		// Loads only the id field of the bill. If no bill matches, requireNonNull throws a
		// NullPointerException carrying the localized message, and nothing here catches it.
		DynamicObject billObj = Objects.requireNonNull(BusinessDataServiceHelper.loadSingle(billId, entityNumber, "id"),
				ResManager.loadKDString("单据不存在", "SmartMobilePanelPlugin_1", "bos-ext-data"));
		Object[] params = new Object[] { billObj, schemaNumberList };
		// Any service failure is logged and replaced by a JSON object with status "error" and a
		// localized message, in the shape createOverView reads. That status leaves the row
		// non-clickable and without the details icon.
		try {
			return (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "getSchemaSummary",
					params);
		} catch (Exception ex) {
			logger.error(ex);
			Map<String, String> map = new HashMap<>(2);
			map.put("status", "error");
			map.put("content",
					ResManager.loadKDString("执行异常，请联系管理员", "SmartMobilePanelPlugin_0", "bos-ext-data"));
			return SerializationUtils.toJsonString(map);
		}
	}

	/**
	 * These three getters read keys that the page cache must already hold before
	 * afterCreateNewData runs; showSignForm and showForm pass the same values on to other forms.
	 */
	private String getEntityNumber() {
		return this.getPageCache().get("entitynumber");
	}

	private String getBillId() {
		return this.getPageCache().get("businesskey");
	}

	private String getSchemaNumber() {
		return this.getPageCache().get("schemenumber");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 单据无适配方案，不显示智能数据洞察
		if (StringUtils.isEmpty(getSchemaNumber())) {
			return;
		}
		// 构建自定义flex panel
		FlexPanelAp root = new FlexPanelAp();
		root.setKey(getCustomPanel());
		Map<String, Object> rootControlMap = root.createControl();
		// 添加总览
		List<Object> itemList = (List<Object>) createOverView(getResult()).createControl().get("items");
		rootControlMap.put("items", itemList);
		// 更新metadata
		getView().updateControlMetadata(getCustomPanel(), rootControlMap);
		// 展示签署界面
		showSignForm();
	}

	/**
	 * Opens the signing form inside the container named by getSignTargetKey only when
	 * mob_autocheck is true. It passes the bill's entity number, id and schema numbers as custom
	 * parameters.
	 */
	protected void showSignForm() {
		Boolean paramValue = querySignSysParam();
		if (paramValue) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(getSignForm());
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(getSignTargetKey());
			String entityNumber = getEntityNumber();
			String billId = getBillId();
			String schemaNumber = getSchemaNumber();
			showParameter.setCustomParam("entitynumber", entityNumber);
			showParameter.setCustomParam("billid", billId);
			showParameter.setCustomParam("schemenumber", schemaNumber);
			this.getView().showForm(showParameter);
		}
	}

	protected String getSignForm() {
		return "idi_mobilesign";
	}

	protected String getSignTargetKey() {
		return "idisign";
	}

	/**
	 * Opens a JDBC connection to the current account's tenant database and reads the parameter
	 * data linked to the workflow parameter console form, parsing its JSON text into a map. Any
	 * exception is logged and swallowed, and the finally block releases the result set, statement
	 * and connection. The result is FALSE when the query fails, finds no row or the map lacks
	 * mob_autocheck; otherwise it is that entry's Boolean value.
	 */
	private Boolean querySignSysParam() {
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, Object> mapParameter = null;
		try {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
			conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
			String sql = " select t.fdata from t_bas_sysparameter t left join t_bas_sysparaconsole c on t.FPARAMID = c.FID where  c.FFORMID = 'wf_sys_paramconfig' ";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// Only the first row is read, even if the join matches several.
			if (rs.next()) {
				String jsonString = rs.getString("fdata");
				mapParameter = (Map) JSONUtils.cast(jsonString, HashMap.class, true);
			}
		} catch (SQLException sqlException) {
			logger.error(sqlException);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		Boolean mobAutoCheck = Boolean.FALSE;
		if (mapParameter != null && mapParameter.get("mob_autocheck") != null) {
			mobAutoCheck = (Boolean) mapParameter.get("mob_autocheck");
		}
		return mobAutoCheck;
	}

	/**
	 * 分析结果拼装成节点总览
	 * 
	 * @param result
	 *            字符串
	 * @return FlexPanelAp
	 */
	private FlexPanelAp createOverView(String result) {
		Map map = SerializationUtils.fromJsonString(result, Map.class);
		String status = (String) map.get("status");
		// "succeed" and "failed" both count as having an analysis result: they make the row
		// clickable and add the details icon. "error" or any other status does neither.
		boolean isSucceed = "succeed".equals(status) || "failed".equals(status);
		String content = (String) map.get("content");

		// A column root holds one row panel. Its left part has the robot image, an optional
		// colored score label and the content text; its right part is right-aligned and may hold
		// the details icon.
		FlexPanelAp rootPanel = new FlexPanelAp();
		rootPanel.setKey("overviewroot");
		rootPanel.setDirection("column");
		rootPanel.setWidth(new LocaleString("100%"));
		rootPanel.setGrow(1);

		// 构造一个flex panel
		FlexPanelAp viewPanel = new FlexPanelAp();
		viewPanel.setKey("overview");
		viewPanel.setBackColor("#ffffff");
		viewPanel.setDirection("row");
		viewPanel.setAlignItems("center");
		// Clickability follows isSucceed; click events for this key are wired in onGetControl.
		viewPanel.setClickable(isSucceed);
		Style viewStyle = new Style();
		Padding padding = new Padding();
		padding.setTop("10px");
		viewStyle.setPadding(padding);
		viewPanel.setStyle(viewStyle);
		viewPanel.setCustomeStyles(
				"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
		rootPanel.getItems().add(viewPanel);
		// 左侧内容
		FlexPanelAp viewLeftPanel = new FlexPanelAp();
		viewLeftPanel.setKey("overviewleftflex");
		viewLeftPanel.setDirection("row");
		viewLeftPanel.setAlignItems("center");
		viewLeftPanel.setCustomeStyles(
				"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
		viewPanel.getItems().add(viewLeftPanel);
		// 机器人
		ImageAp imageap = new ImageAp();
		imageap.setImageKey("/images/pc/emotion/krobot_100_100.png");
		imageap.setWidth(new LocaleString("20px"));
		imageap.setHeight(new LocaleString("20px"));
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("12px");
		margin.setRight("12px");
		style.setMargin(margin);
		imageap.setStyle(style);
		imageap.setKey("rabotk");
		imageap.setCustomeStyles(
				"eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK");
		viewLeftPanel.getItems().add(imageap);
		String scoreText = (String) map.get("scoreText");
		// The score label is added only when scoreText is non-empty, and its color is taken from
		// scoreColor in the service reply.
		if (StringUtils.isNotEmpty(scoreText)) {
			String scoreColor = (String) map.get("scoreColor");
			LabelAp labelap = new LabelAp();
			labelap.setKey("scoretext");
			labelap.setName(new LocaleString(scoreText));
			labelap.setFontSize(14);
			labelap.setForeColor(scoreColor);
			viewLeftPanel.getItems().add(labelap);
		}
		// 总览内容
		LabelAp labelap = new LabelAp();
		labelap.setKey("overviewtext");
		labelap.setName(new LocaleString(content));
		labelap.setFontSize(14);
		labelap.setForeColor("#768893");
		viewLeftPanel.getItems().add(labelap);
		// 右侧按钮
		FlexPanelAp viewRightPanel = new FlexPanelAp();
		viewRightPanel.setKey("overviewrightflex");
		viewRightPanel.setDirection("row");
		viewRightPanel.setJustifyContent("flex-end");
		viewPanel.getItems().add(viewRightPanel);
		// 有分析结果时显示查看详情图标
		if (isSucceed) {
			VectorAp vectorap = new VectorAp();
			vectorap.setKey("goresult");

			Style vectorStyle = new Style();
			Margin vectorMargin = new Margin();
			vectorMargin.setRight("12px");
			vectorStyle.setMargin(vectorMargin);
			vectorap.setStyle(vectorStyle);

			vectorap.setfontClass("kdfont kdfont-houfan");
			viewRightPanel.getItems().add(vectorap);
		}
		return rootPanel;
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (StringUtils.isNotEmpty(key) && key.equals("overview")) {
			Container flexPanel = new Container();
			flexPanel.setKey(key);
			flexPanel.setView(this.getView());
			flexPanel.addClickListener(this);
			e.setControl(flexPanel);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Only the overview key reacts; clicks from other sources are ignored.
		Control control = (Control) evt.getSource();
		if ("overview".equals(control.getKey())) {
			showForm();
		}
	}

	/**
	 * Opens the mobile data-insight form as a floating window with a localized caption. It passes
	 * the same entity number, bill id and schema numbers that the summary used.
	 */
	private void showForm() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("idi_datainsight_mobile");
		String entityNumber = getEntityNumber();
		String billId = getBillId();
		String schemaNumber = getSchemaNumber();
		fsp.setCaption(ResManager.loadKDString("智能数据洞察", "SmartMobilePanelPlugin_title", "bos-ext-data"));
		fsp.setCustomParam("entitynumber", entityNumber);
		fsp.setCustomParam("billid", billId);
		fsp.setCustomParam("schemenumber", schemaNumber);
		fsp.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(fsp);
	}

}
