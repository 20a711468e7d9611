/*
 * The replacement for MServer used in tests and runs here: its data (a copy of /mserver/data.json
 * kept in the work folder, so changes persist during a run) and the work of every JSON opt.
 * Written from the client's callers (com.rentaza.mclient.dao.MServerJsonDAO and the screens).
 */
package com.quasaren.mserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
class MServerData {

	/** A refusal: the reply carries this code and message. */
	static class OptError extends Exception {
		final String code;

		OptError(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	final File dataFile;
	final MServerFiles files;
	Map<String, Object> data;
	String ldt;
	final List<Map<String, String>> positions = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> loginInfos = new ArrayList<Map<String, String>>();

	MServerData(File workDir, MServerFiles files) throws Exception {
		this.files = files;
		dataFile = new File(workDir, "data.json");
		if (!dataFile.exists()) {
			InputStream in = MServerData.class.getResourceAsStream("/mserver/data.json");
			if (in == null) throw new IOException("/mserver/data.json not on the classpath");
			Files.copy(in, dataFile.toPath());
			in.close();
		}
		data = (Map<String, Object>) fromJson(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8")));
		// ldt changes whenever the configuration (not the records) changes
		StringBuilder config = new StringBuilder();
		for (String k : new String[] {"apps", "menus", "sct", "trees", "reports", "customLists", "customForms"})
			config.append(toJson(data.get(k)));
		for (Object k : map(data.get("objects")).keySet()) {
			Map o = map(map(data.get("objects")).get(k));
			config.append(k).append(toJson(o.get("fields"))).append(toJson(o.get("lists"))).append(toJson(o.get("forms")))
					.append(toJson(o.get("buttons"))).append(toJson(o.get("formulas")));
		}
		ldt = Integer.toHexString(config.toString().hashCode());
	}

	synchronized void save() throws Exception {
		Files.write(dataFile.toPath(), ((JSONObject) toJson(data)).toString(1).getBytes("UTF-8"));
	}

	/** Runs one opt for the session s and answers its res. */
	synchronized Object call(String opt, Map req, MServer.Session s) throws Exception {
		if (opt.equals("login")) return login(req, s);
		if (opt.equals("logout")) {
			s.logged = false;
			return new LinkedHashMap();
		}
		if (opt.equals("getMenuOfApp") || opt.equals("getSubMenu")) {
			Object menu = map(data.get("menus")).get(str(req.get("id")));
			if (menu == null) throw new OptError("1", "菜单不存在:" + str(req.get("id")));
			return copy(menu);
		}
		if (opt.equals("getListSize")) {
			Map obj = obj(str(req.get("dto")));
			return String.valueOf(filter(obj, listDef(obj, str(req.get("layout"))), list(req.get("ft"))).size());
		}
		if (opt.equals("getListConfig")) {
			Map obj = obj(str(req.get("dto")));
			return listConfig(obj, str(req.get("dto")), str(req.get("layout")), listDef(obj, str(req.get("layout"))));
		}
		if (opt.equals("getListData")) {
			Map obj = obj(str(req.get("dto")));
			return listData(obj, listDef(obj, str(req.get("layout"))), list(req.get("ft")), page(req.get("p")));
		}
		if (opt.equals("getFormConfig")) {
			Map obj = obj(str(req.get("dto")));
			return formConfig(obj, formDef(obj, str(req.get("layout"))), "1".equals(req.get("e")));
		}
		if (opt.equals("getFormData")) {
			Map obj = obj(str(req.get("dto")));
			String layout = str(req.get("layout"));
			Map def = layout.equals("") ? new LinkedHashMap() : formDef(obj, layout);
			return formData(obj, def, str(req.get("key")), null);
		}
		if (opt.equals("saveFormData")) return saveFormData(req, s);
		if (opt.equals("deleteData")) return deleteData(req);
		if (opt.equals("doServiceByRecord")) return doService(req);
		if (opt.equals("calc")) return calc(req);
		if (opt.equals("getCustomList")) {
			Map def = def("customLists", str(req.get("layout")));
			Map obj = obj(str(def.get("dto")));
			Map res = listConfig(obj, str(def.get("dto")), str(req.get("layout")), def);
			res.putAll(listData(obj, def, list(req.get("ft")), page(req.get("p"))));
			return res;
		}
		if (opt.equals("getCustomForm")) {
			Map def = def("customForms", str(req.get("layout")));
			Map obj = obj(str(def.get("dto")));
			Map res = formConfig(obj, def, true);
			res.put("dto", def.get("dto"));
			res.putAll(formData(obj, def, str(req.get("key")), list(req.get("ft"))));
			return res;
		}
		if (opt.equals("getTree")) {
			Map tree = def("trees", str(req.get("id")));
			Map res = new LinkedHashMap();
			res.put("lbl", tree.get("lbl"));
			res.put("ns", nodes(str(req.get("id")), tree, list(tree.get("nodes"))));
			return res;
		}
		if (opt.equals("getNode")) return getNode(req);
		if (opt.equals("getReportConfig")) {
			Map rpt = def("reports", str(req.get("name")));
			Map res = new LinkedHashMap();
			if (rpt.get("query") != null) {
				Map obj = obj(str(rpt.get("dto")));
				res.put("lbl", rpt.get("lbl"));
				res.put("item", items(obj, list(rpt.get("query")), false, false));
			}
			return res;
		}
		if (opt.equals("getReportData")) return report(str(req.get("name")), list(req.get("ft")));
		if (opt.equals("modifyPassword")) {
			Map user = user(s.pid, s.uid);
			if (!str(req.get("opwd")).equals(user.get("pwd"))) throw new OptError("1", "原密码错误");
			user.put("pwd", str(req.get("pwd")));
			save();
			return result(true, "密码修改成功");
		}
		if (opt.equals("getPushMessage")) {
			List res = new ArrayList();
			for (Iterator it = list(data.get("messages")).iterator(); it.hasNext();) {
				Map m = (Map) it.next();
				if (!s.uid.equals(m.get("uid"))) continue;
				Map msg = new LinkedHashMap();
				msg.put("msg", m.get("msg"));
				msg.put("url", copy(m.get("url")));
				res.add(msg);
				it.remove();
			}
			if (res.size() > 0) save();
			return res;
		}
		if (opt.equals("sendPosition")) {
			Map<String, String> p = new LinkedHashMap<String, String>();
			p.put("uid", s.uid);
			p.put("lat", str(req.get("lat")));
			p.put("lng", str(req.get("lng")));
			p.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			positions.add(p);
			return result(true, "位置已记录");
		}
		if (opt.equals("getUploadFileName")) return files.newUploadLocation();
		if (opt.equals("getFileList")) {
			Map fp = map(req.get("fp"));
			return files.archiveEntries(str(fp.get("lcn")));
		}
		if (opt.equals("download")) {
			Map fp = map(req.get("fp"));
			String entry = str(fp.get("fname"));
			byte[] bytes = files.read(s, str(req.get("df")), entry.contains("!") ? entry : str(fp.get("lcn")) + "!" + entry);
			Map res = new LinkedHashMap();
			res.put("data", Base64.getEncoder().encodeToString(bytes));
			return res;
		}
		if (opt.equals("getHDFileList")) return files.hdList(s.uid, str(req.get("type")), str(req.get("name")));
		if (opt.equals("UploadHDFile")) {
			files.hdWrite(s.uid, str(req.get("name")), Base64.getMimeDecoder().decode(str(req.get("data"))));
			return result(true, "上传成功");
		}
		if (opt.equals("createFolder")) {
			files.hdMkdir(s.uid, str(req.get("name")));
			return result(true, "创建成功");
		}
		if (opt.equals("deleteHDFile")) {
			files.hdDelete(s.uid, str(req.get("name")));
			return result(true, "删除成功");
		}
		throw new OptError("1", "不支持的操作:" + opt);
	}

	private Map login(Map req, MServer.Session s) throws Exception {
		String pid = str(req.get("pid")), uid = str(req.get("uid"));
		if (map(data.get("parties")).get(pid) == null) throw new OptError("1", "企业号不存在");
		Map user = map(map(map(map(data.get("parties")).get(pid)).get("users")).get(uid));
		if (user.isEmpty() || !str(req.get("pwd")).equals(user.get("pwd"))) throw new OptError("1", "用户名或密码错误");
		Map res = new LinkedHashMap();
		res.put("ldt", ldt);
		if (Boolean.TRUE.equals(user.get("acode"))) {
			boolean ok = s.tpcode != null && s.tpcode.equalsIgnoreCase(str(req.get("acode")));
			if (req.get("acode") != null) s.tpcode = null;
			if (!ok) {
				s.logged = false;
				res.put("nck", "1");
				res.put("app", new ArrayList());
				res.put("sct", new ArrayList());
				return res;
			}
		}
		s.pid = pid;
		s.uid = uid;
		s.logged = true;
		res.put("nck", "0");
		res.put("app", copy(data.get("apps")));
		res.put("sct", copy(data.get("sct")));
		return res;
	}

	private Map user(String pid, String uid) throws OptError {
		Map party = map(map(data.get("parties")).get(pid));
		Map user = map(map(party.get("users")).get(uid));
		if (user.isEmpty()) throw new OptError("3", "用户不存在");
		return user;
	}

	// ---------- objects, layouts, records ----------

	private Map obj(String dto) throws OptError {
		Object o = map(data.get("objects")).get(dto);
		if (o == null) throw new OptError("1", "数据对象不存在:" + dto);
		return (Map) o;
	}

	private Map def(String group, String name) throws OptError {
		Object o = map(data.get(group)).get(name);
		if (o == null) throw new OptError("1", "未找到定义:" + name);
		return (Map) o;
	}

	private Map listDef(Map obj, String layout) throws OptError {
		Object o = map(obj.get("lists")).get(layout);
		if (o == null) throw new OptError("1", "列表布局不存在:" + layout);
		return (Map) o;
	}

	private Map formDef(Map obj, String layout) throws OptError {
		Object o = map(obj.get("forms")).get(layout);
		if (o == null) throw new OptError("1", "表单布局不存在:" + layout);
		return (Map) o;
	}

	private List<Map> records(Map obj) {
		if (obj.get("records") == null) obj.put("records", new ArrayList());
		return (List<Map>) obj.get("records");
	}

	Map record(Map obj, String key) {
		for (Map r : records(obj))
			if (key.equals(r.get("key"))) return r;
		return null;
	}

	/** The field definition with its name, as the client's `fld` map. */
	private Map fld(Map obj, String name) {
		Map f = new LinkedHashMap();
		f.put("name", name);
		f.putAll((Map) copy(map(map(obj.get("fields")).get(name))));
		if (f.get("type") == null) f.put("type", "5");
		if (f.get("lbl") == null) f.put("lbl", name);
		return f;
	}

	private String type(Map obj, String name) {
		return str(map(map(obj.get("fields")).get(name)).get("type"));
	}

	/** Layout items {f, ...} expanded to the client's items {fld, v, qmode | rdy, rqd, ...}. */
	private List items(Map obj, List defs, boolean form, boolean edit) {
		List out = new ArrayList();
		for (Object o : defs) {
			Map d = (Map) o;
			Map item = new LinkedHashMap();
			Map fld = fld(obj, str(d.get("f")));
			if (d.get("ftype") != null) fld.put("type", d.get("ftype"));
			item.put("fld", fld);
			for (Object k : d.keySet())
				if (!k.equals("f") && !k.equals("ftype")) item.put(k, copy(d.get(k)));
			if (form) {
				item.put("rdy", !edit || Boolean.TRUE.equals(d.get("rdy")));
				item.put("rqd", edit && Boolean.TRUE.equals(d.get("rqd")));
			} else {
				if (item.get("v") == null) item.put("v", true);
				if (item.get("qmode") == null) item.put("qmode", "0");
			}
			out.add(item);
		}
		return out;
	}

	/** Buttons by id (or inline maps); with a key every url gets pkey=key. */
	private List buttons(Map obj, Object ids, String key) {
		List out = new ArrayList();
		for (Object o : list(ids)) {
			Map b = (Map) copy(o instanceof Map ? o : map(obj.get("buttons")).get(o));
			if (b.isEmpty()) continue;
			if (key != null && b.get("url") != null) ((Map) b.get("url")).put("pkey", key);
			out.add(b);
		}
		return out;
	}

	private Map listConfig(Map obj, String dto, String layout, Map def) {
		Map res = new LinkedHashMap();
		res.put("lbl", def.get("lbl"));
		res.put("layout", layout);
		res.put("dto", dto);
		res.put("style", def.get("style") == null ? "" : def.get("style"));
		res.put("msel", Boolean.TRUE.equals(def.get("msel")));
		res.put("qft", Boolean.TRUE.equals(def.get("qft")));
		res.put("csty", def.get("csty") == null ? new LinkedHashMap() : copy(def.get("csty")));
		res.put("item", items(obj, list(def.get("item")), false, false));
		res.put("btn", buttons(obj, def.get("btn"), null));
		res.put("dbtn", buttons(obj, def.get("dbtn"), null));
		return res;
	}

	private Map listData(Map obj, Map def, List ft, int p) {
		List<Map> rows = filter(obj, def, ft);
		int size = def.get("pageSize") == null ? 10 : ((Number) def.get("pageSize")).intValue();
		List rl = new ArrayList();
		for (int i = (p - 1) * size; i < rows.size() && i < p * size; i++)
			rl.add(recordOut(obj, rows.get(i), def.get("dbtn")));
		Map res = new LinkedHashMap();
		res.put("rl", rl);
		res.put("tp", Math.max(1, (rows.size() + size - 1) / size));
		res.put("btn", buttons(obj, def.get("btn"), null));
		return res;
	}

	private List<Map> filter(Map obj, Map def, List ft) {
		List all = new ArrayList();
		all.addAll(list(def.get("ft")));
		all.addAll(ft);
		List<Map> out = new ArrayList<Map>();
		for (Map r : records(obj))
			if (matches(obj, r, all)) out.add(r);
		return out;
	}

	/**
	 * Filter entries {fld, type, value, rfld?}: 1 equal, 2 contains, 3 at least, 4 at most, 5 in a comma list.
	 * The value is compared with the stored value (a lookup's related key, an option's v), never its label.
	 */
	private boolean matches(Map obj, Map rec, List ft) {
		for (Object o : ft) {
			Map f = (Map) o;
			String fld = str(f.get("fld")), v = str(f.get("value")), t = str(f.get("type"));
			if (v.equals("")) continue;
			String val = rec.get(fld) instanceof List ? "" : str(rec.get(fld));
			boolean ok;
			if (t.equals("1")) ok = val.equals(v);
			else if (t.equals("2")) ok = val.contains(v);
			else if (t.equals("3")) ok = !val.equals("") && compare(val, v) >= 0;
			else if (t.equals("4")) ok = !val.equals("") && compare(val, v) <= 0;
			else if (t.equals("5")) ok = Arrays.asList(v.split(",")).contains(val);
			else ok = true;
			if (!ok) return false;
		}
		return true;
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** The display text of a value: the related record's desc, or the option's text. */
	private String label(Map obj, String f, String value) {
		Map fd = map(map(obj.get("fields")).get(f));
		if (fd.get("robj") != null) {
			try {
				Map robj = obj(str(fd.get("robj")));
				Map r = record(robj, value);
				return r == null ? null : desc(robj, r);
			} catch (OptError e) {
				return null;
			}
		}
		for (Object o : list(map(fd.get("so")).get("list")))
			if (value.equals(((Map) o).get("v"))) return str(((Map) o).get("t"));
		return null;
	}

	private String desc(Map obj, Map rec) {
		return str(rec.get(str(obj.get("desc"))));
	}

	/** One record as the client reads it: {key, desc, data{f:{value, lbl?, fi?}}, btn}. */
	private Map recordOut(Map obj, Map rec, Object btnIds) {
		Map out = new LinkedHashMap();
		out.put("key", rec.get("key"));
		out.put("desc", desc(obj, rec));
		Map d = new LinkedHashMap();
		for (Object f : map(obj.get("fields")).keySet()) {
			if (type(obj, (String) f).equals("N")) continue;
			Map fd = new LinkedHashMap();
			Object v = rec.get(f);
			if (v instanceof List) {
				fd.put("value", ((List) v).isEmpty() ? "" : str(((Map) ((List) v).get(0)).get("fname")));
				if (!((List) v).isEmpty()) fd.put("fi", copy(v));
			} else {
				fd.put("value", str(v));
				String lbl = label(obj, (String) f, str(v));
				if (lbl != null) fd.put("lbl", lbl);
			}
			d.put(f, fd);
		}
		out.put("data", d);
		out.put("btn", buttons(obj, btnIds, str(rec.get("key"))));
		return out;
	}

	private Map formConfig(Map obj, Map def, boolean edit) throws OptError {
		Map res = new LinkedHashMap();
		res.put("lbl", def.get("lbl"));
		List stn = new ArrayList();
		for (Object o : list(def.get("stn"))) {
			Map sec = new LinkedHashMap();
			sec.put("lbl", ((Map) o).get("lbl"));
			sec.put("item", items(obj, list(((Map) o).get("item")), true, edit));
			stn.add(sec);
		}
		res.put("stn", stn);
		List slc = new ArrayList();
		for (Object o : list(def.get("slc"))) {
			Map sub = (Map) o;
			Map subObj = obj(str(sub.get("dto")));
			slc.add(listConfig(subObj, str(sub.get("dto")), str(sub.get("layout")), listDef(subObj, str(sub.get("layout")))));
		}
		if (!slc.isEmpty()) res.put("slc", slc);
		res.put("btn", buttons(obj, def.get("btn"), null));
		res.put("csty", def.get("csty") == null ? new LinkedHashMap() : copy(def.get("csty")));
		return res;
	}

	/** A record as form data {key, desc, data, sdata, btn}; an empty key is a new record, an unknown one an error. */
	private Map formData(Map obj, Map def, String key, List initial) throws OptError {
		Map rec = record(obj, key);
		if (rec == null && !key.equals("")) throw new OptError("1", "记录不存在:" + key);
		if (rec == null) {
			rec = new LinkedHashMap();
			rec.put("key", "");
			rec.putAll(map(obj.get("defaults")));
			for (Object o : initial == null ? new ArrayList() : initial)
				rec.put(str(((Map) o).get("fld")), str(((Map) o).get("value")));
		}
		Map res = recordOut(obj, rec, def.get("btn"));
		if (str(rec.get("key")).equals("")) {
			res.put("btn", buttons(obj, def.get("btn"), null));
			for (Object f : new ArrayList(((Map) res.get("data")).keySet()))
				if (rec.get(f) == null) ((Map) res.get("data")).remove(f);
		}
		Map sdata = new LinkedHashMap();
		for (Object o : list(def.get("slc"))) {
			Map sub = (Map) o;
			Map subObj = obj(str(sub.get("dto")));
			List rl = new ArrayList();
			if (!key.equals(""))
				for (Map r : records(subObj))
					if (key.equals(r.get(sub.get("link")))) rl.add(recordOut(subObj, r, listDef(subObj, str(sub.get("layout"))).get("dbtn")));
			Map sd = new LinkedHashMap();
			sd.put("rl", rl);
			sd.put("btn", new ArrayList());
			sdata.put(sub.get("dto"), sd);
		}
		res.put("sdata", sdata);
		return res;
	}

	private Map saveFormData(Map req, MServer.Session s) throws Exception {
		String dto = str(req.get("dto"));
		Map obj = obj(dto);
		Map r = map(req.get("r"));
		Map in = map(r.get("data"));
		for (Object f : in.keySet()) {
			if (!type(obj, (String) f).equals("N")) continue;
			String code = s.checkcodes.get(dto + "." + f);
			if (code == null || !code.equalsIgnoreCase(str(map(in.get(f)).get("value")))) throw new OptError("1", "验证码错误");
			s.checkcodes.remove(dto + "." + f); // good until answered right
		}
		String key = str(r.get("key"));
		Map rec = key.equals("") ? null : record(obj, key);
		if (rec == null) {
			rec = new LinkedHashMap();
			rec.put("key", newKey(obj));
			rec.putAll(map(obj.get("defaults")));
			records(obj).add(rec);
		}
		for (Object f : in.keySet()) {
			String t = type(obj, (String) f);
			if (t.equals("") || t.equals("N")) continue;
			Object v = in.get(f);
			Map fd = v instanceof Map ? (Map) v : new LinkedHashMap();
			if ("YJS".indexOf(t) >= 0) {
				if (fd.get("fi") != null) rec.put(f, copy(fd.get("fi")));
			} else {
				rec.put(f, v instanceof Map ? str(fd.get("value")) : str(v));
			}
		}
		for (Object o : map(obj.get("formulas")).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			rec.put(e.getKey(), format(eval(str(e.getValue()), rec)));
		}
		save();
		Map res = result(true, "保存成功");
		res.put("formData", recordOut(obj, rec, null));
		return res;
	}

	private String newKey(Map obj) {
		String prefix = str(obj.get("keyPrefix"));
		int max = 0;
		for (Map r : records(obj)) {
			try {
				max = Math.max(max, Integer.parseInt(str(r.get("key")).substring(prefix.length())));
			} catch (RuntimeException e) {
				// a key of another form does not count
			}
		}
		return prefix + String.format("%03d", max + 1);
	}

	private Map deleteData(Map req) throws Exception {
		Map obj = obj(str(req.get("dto")));
		List keys = list(req.get("keys"));
		int n = 0;
		for (Iterator<Map> it = records(obj).iterator(); it.hasNext();)
			if (keys.contains(it.next().get("key"))) {
				it.remove();
				n++;
			}
		if (n == 0) throw new OptError("1", "没有可删除的记录");
		save();
		return result(true, "已删除" + n + "条记录");
	}

	private Map doService(Map req) throws Exception {
		Map svc = def("services", str(req.get("sid")));
		String dto = str(req.get("dto")).equals("") ? str(svc.get("dto")) : str(req.get("dto"));
		Map obj = obj(dto);
		int n = 0;
		Map last = null;
		for (Object o : list(req.get("r"))) {
			Map rec = record(obj, str(((Map) o).get("key")));
			if (rec == null) continue;
			rec.putAll(map(svc.get("set")));
			last = rec;
			n++;
		}
		if (n == 0) throw new OptError("1", "请先选择记录");
		save();
		Map res = result(true, str(svc.get("msg")) + "(" + n + "条)");
		if (svc.get("url") != null) res.put("url", copy(svc.get("url")));
		res.put("formData", recordOut(obj, last, null));
		return res;
	}

	/**
	 * calc: the formulas of dto ("target": "a*b") named by sid or lub (a formula's target, or a
	 * field it uses; else all of them), computed from the record values in r. r may hold records
	 * {key, data{f:{value}}}, pairs {name, value} or plain maps f -> value. Answers as a record,
	 * {data{target:{value}}}, which ActivityEditForm.updateFormulaData reads.
	 */
	private Map calc(Map req) throws OptError {
		Map formulas = map(obj(str(req.get("dto"))).get("formulas"));
		Map<String, Object> vals = new LinkedHashMap<String, Object>();
		for (Object o : list(req.get("r"))) {
			Map m = (Map) o;
			if (m.get("data") instanceof Map) m = (Map) m.get("data");
			else if (m.get("name") != null && m.containsKey("value")) m = java.util.Collections.singletonMap(m.get("name"), m.get("value"));
			for (Object k : m.keySet())
				vals.put(str(k), m.get(k) instanceof Map ? ((Map) m.get(k)).get("value") : m.get(k));
		}
		List<String> names = Arrays.asList(str(req.get("sid")), str(req.get("lub")));
		Map d = new LinkedHashMap();
		for (int all = 0; all < 2 && d.isEmpty(); all++)
			for (Object o : formulas.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (all == 0 && !names.contains(e.getKey()) && !uses(str(e.getValue()), names)) continue;
				Map fd = new LinkedHashMap();
				fd.put("value", format(eval(str(e.getValue()), vals)));
				d.put(e.getKey(), fd);
			}
		Map res = new LinkedHashMap();
		res.put("data", d);
		return res;
	}

	private static boolean uses(String expr, List<String> names) {
		for (String t : expr.replace(" ", "").split("[-+*/]"))
			if (!t.equals("") && names.contains(t)) return true;
		return false;
	}

	/** "a*b+c": field names or numbers joined by + - * / (* and / first). */
	static double eval(String expr, Map vals) {
		double total = 0, term = 0;
		char addOp = '+', mulOp = 0;
		StringBuilder tok = new StringBuilder();
		for (char c : (expr.replace(" ", "") + "+").toCharArray()) {
			if ("+-*/".indexOf(c) < 0) {
				tok.append(c);
				continue;
			}
			String t = tok.toString();
			tok.setLength(0);
			double v;
			try {
				v = Double.parseDouble(vals.containsKey(t) ? str(vals.get(t)) : t);
			} catch (NumberFormatException e) {
				v = 0;
			}
			term = mulOp == 0 ? v : mulOp == '*' ? term * v : term / v;
			if (c == '*' || c == '/') {
				mulOp = c;
			} else {
				total += addOp == '+' ? term : -term;
				addOp = c;
				mulOp = 0;
			}
		}
		return total;
	}

	static String format(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return "0";
		return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
	}

	// ---------- trees and reports ----------

	/** Nodes {id, tid (the tree id, for getNode), lbl, leaf, url on leaves}; children come by getNode. */
	private List nodes(String tid, Map tree, List defs) {
		List out = new ArrayList();
		for (Object o : defs) {
			Map d = (Map) o;
			Map n = new LinkedHashMap();
			n.put("id", d.get("id"));
			n.put("tid", tid);
			n.put("lbl", d.get("lbl"));
			boolean leaf = list(d.get("children")).isEmpty();
			n.put("leaf", leaf);
			Map url = d.get("url") != null ? map(d.get("url")) : map(tree.get("leaf"));
			if (leaf && !url.isEmpty()) {
				url = (Map) copy(url);
				if (url.get("fld") != null) {
					Map f = new LinkedHashMap();
					f.put("fld", url.remove("fld"));
					f.put("type", "1");
					f.put("value", d.get("id"));
					url.put("qflt", new ArrayList(Arrays.asList(f)));
				}
				n.put("url", url);
			}
			out.add(n);
		}
		return out;
	}

	private List getNode(Map req) throws OptError {
		String nid = str(req.get("nid")), id = str(req.get("id"));
		Map trees = map(data.get("trees"));
		// id names the tree; when it names none, every tree is searched for the node
		for (Object t : trees.keySet()) {
			if (trees.containsKey(id) && !t.equals(id)) continue;
			Map node = findNode(list(((Map) trees.get(t)).get("nodes")), nid);
			if (node != null) return nodes((String) t, (Map) trees.get(t), list(node.get("children")));
		}
		throw new OptError("1", "节点不存在:" + nid);
	}

	private Map findNode(List nodes, String id) {
		for (Object o : nodes) {
			if (id.equals(((Map) o).get("id"))) return (Map) o;
			Map n = findNode(list(((Map) o).get("children")), id);
			if (n != null) return n;
		}
		return null;
	}

	/** getReportData: an HTML table of the report's rows (or groups) from the records ft keeps. */
	private Map report(String name, List ft) throws OptError {
		Map rpt = def("reports", name);
		Map obj = obj(str(rpt.get("dto")));
		List<Map> rows = filter(obj, new LinkedHashMap(), ft);
		String total = str(rpt.get("total"));
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"UTF-8\"/></head><body><h3>").append(esc(str(rpt.get("lbl"))))
				.append("</h3><table border=\"1\">");
		double sum = 0;
		if (rpt.get("group") != null) {
			String g = str(rpt.get("group"));
			Map<String, double[]> groups = new LinkedHashMap<String, double[]>();
			for (Map r : rows) {
				String lbl = label(obj, g, str(r.get(g)));
				String k = lbl == null ? str(r.get(g)) : lbl;
				if (!groups.containsKey(k)) groups.put(k, new double[2]);
				groups.get(k)[0]++;
				groups.get(k)[1] += eval(total, r);
			}
			h.append("<tr><th>").append(esc(str(fld(obj, g).get("lbl")))).append("</th><th>数量</th><th>")
					.append(esc(str(fld(obj, total).get("lbl")))).append("</th></tr>");
			for (Map.Entry<String, double[]> e : groups.entrySet()) {
				h.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(format(e.getValue()[0])).append("</td><td>")
						.append(format(e.getValue()[1])).append("</td></tr>");
				sum += e.getValue()[1];
			}
			h.append("<tr><td>合计</td><td>").append(rows.size()).append("</td><td>").append(format(sum)).append("</td></tr>");
		} else {
			List cols = list(rpt.get("cols"));
			h.append("<tr>");
			for (Object c : cols)
				h.append("<th>").append(esc(str(fld(obj, (String) c).get("lbl")))).append("</th>");
			h.append("</tr>");
			for (Map r : rows) {
				h.append("<tr>");
				for (Object c : cols) {
					String lbl = label(obj, (String) c, str(r.get(c)));
					h.append("<td>").append(esc(lbl == null ? str(r.get(c)) : lbl)).append("</td>");
				}
				h.append("</tr>");
				sum += eval(total, r);
			}
			h.append("<tr><td colspan=\"").append(cols.size()).append("\">合计 ").append(rows.size()).append(" 条, ")
					.append(esc(str(fld(obj, total).get("lbl")))).append(" ").append(format(sum)).append("</td></tr>");
		}
		Map res = new LinkedHashMap();
		res.put("lbl", rpt.get("lbl"));
		res.put("html", h.append("</table></body></html>").toString());
		return res;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------- helpers ----------

	static Map result(boolean success, String message) {
		Map res = new LinkedHashMap();
		res.put("success", success);
		res.put("message", message);
		res.put("msg", message);
		return res;
	}

	private static int page(Object p) {
		try {
			return Math.max(1, Integer.parseInt(str(p).trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static Map map(Object o) {
		return o instanceof Map ? (Map) o : new LinkedHashMap();
	}

	static List list(Object o) {
		return o instanceof List ? (List) o : new ArrayList();
	}

	static Object copy(Object o) {
		if (o instanceof Map) {
			Map m = new LinkedHashMap();
			for (Object k : ((Map) o).keySet())
				m.put(k, copy(((Map) o).get(k)));
			return m;
		}
		if (o instanceof List) {
			List l = new ArrayList();
			for (Object e : (List) o)
				l.add(copy(e));
			return l;
		}
		return o;
	}

	static Object fromJson(Object o) {
		if (o instanceof JSONObject) {
			Map m = new LinkedHashMap();
			for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext();) {
				String k = it.next();
				m.put(k, fromJson(((JSONObject) o).opt(k)));
			}
			return m;
		}
		if (o instanceof JSONArray) {
			List l = new ArrayList();
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				l.add(fromJson(((JSONArray) o).opt(i)));
			return l;
		}
		return o == JSONObject.NULL ? null : o;
	}

	static Object toJson(Object o) {
		try {
			if (o instanceof Map) {
				JSONObject j = new JSONObject();
				for (Object k : ((Map) o).keySet())
					if (((Map) o).get(k) != null) j.put(str(k), toJson(((Map) o).get(k)));
				return j;
			}
			if (o instanceof List) {
				JSONArray a = new JSONArray();
				for (Object e : (List) o)
					a.put(e == null ? JSONObject.NULL : toJson(e));
				return a;
			}
			return o;
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
