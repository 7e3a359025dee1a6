package etd.applet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The document list filter that the page sends as JSON. dir, limit, start, sort and formType come
 * from the JSON; zzz sets the dates and the shift. A value the page leaves out (or sends as null)
 * stays null, and getDocuments then leaves it out of the request.
 */
public class ParamsManager {

    private String dir;
    private Integer limit;
    private Integer start;
    private String sort;
    private Integer formType;
    private String dateBefore;
    private String dateAfter;
    private String dateEqual;
    private String shift;

    public ParamsManager(JSONObject json) throws JSONException {
        dir = json.isNull("dir") ? null : json.get("dir").toString();
        sort = json.isNull("sort") ? null : json.get("sort").toString();
        limit = json.isNull("limit") ? null : json.getInt("limit");
        start = json.isNull("start") ? null : json.getInt("start");
        formType = json.isNull("formType") ? null : json.getInt("formType");
    }

    public String getDir() {
        return dir;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getStart() {
        return start;
    }

    public String getSort() {
        return sort;
    }

    public Integer getFormType() {
        return formType;
    }

    public String getDateBefore() {
        return dateBefore;
    }

    public void setDateBefore(String dateBefore) {
        this.dateBefore = dateBefore;
    }

    public String getDateAfter() {
        return dateAfter;
    }

    public void setDateAfter(String dateAfter) {
        this.dateAfter = dateAfter;
    }

    public String getDateEqual() {
        return dateEqual;
    }

    public void setDateEqual(String dateEqual) {
        this.dateEqual = dateEqual;
    }

    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }
}
