/*
 * Holds the logged user and the chosen work position as plain fields with getters and setters and
 * no checks, so an unset int reads 0 and an unset String reads null.
 */
package mypack;

/**
 * The logged user and the work position (role) he chose: filled from the service's user
 * information in zzz, read by ServiceProvider, SaverSAX and CreateSAX.
 */
public class UserBean {

	private String name;
	private String certid;
	/**
	 * CreateSAX writes this into the template's userId tag.
	 */
	private int id;
	/**
	 * CreateSAX writes this into both predId and rzd_real_pred_id.
	 */
	private int predid;
	private int wrkid;
	/**
	 * CreateSAX writes this into rzd_dor_id as decimal text.
	 */
	private int dorid;
	/**
	 * CreateSAX writes the road name into rzd_dor_name only when it is not null, so the template's
	 * own text stays otherwise.
	 */
	private String dorName;
	/**
	 * CreateSAX writes this into rzd_pred_name only when it is not null.
	 */
	private String predName;
	/**
	 * An int, which CreateSAX writes into isRZD as its decimal text.
	 */
	private int predRZD;
	/**
	 * Kept apart from predid: CreateSAX writes this code, not predid, into rzd_pred_id.
	 */
	private int predKod;
	private String workName;
	private int fr;
	private String depname;
	private boolean systemWorker;
	private boolean autosign;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCertid() {
		return certid;
	}

	public void setCertid(String certid) {
		this.certid = certid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPredid() {
		return predid;
	}

	public void setPredid(int predid) {
		this.predid = predid;
	}

	public int getWrkid() {
		return wrkid;
	}

	public void setWrkid(int wrkid) {
		this.wrkid = wrkid;
	}

	public int getDorid() {
		return dorid;
	}

	public void setDorid(int dorid) {
		this.dorid = dorid;
	}

	public String getDorName() {
		return dorName;
	}

	public void setDorName(String dorName) {
		this.dorName = dorName;
	}

	public String getPredName() {
		return predName;
	}

	public void setPredName(String predName) {
		this.predName = predName;
	}

	public int getPredRZD() {
		return predRZD;
	}

	public void setPredRZD(int predRZD) {
		this.predRZD = predRZD;
	}

	public int getPredKod() {
		return predKod;
	}

	public void setPredKod(int predKod) {
		this.predKod = predKod;
	}

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public int getFr() {
		return fr;
	}

	public void setFr(int fr) {
		this.fr = fr;
	}

	public void setDepname(String depname) {
		this.depname = depname;
	}

	public boolean isSystemWorker() {
		return systemWorker;
	}

	public void setSystemWorker(boolean systemWorker) {
		this.systemWorker = systemWorker;
	}

	public boolean isAutosign() {
		return autosign;
	}

	public void setAutosign(boolean autosign) {
		this.autosign = autosign;
	}
}
