/*
 * Holds the listing data for one catalog entry: name, code, category id, thumbnail names and URLs,
 * a structure URL, numeric version, type, preview and expiry values, and a few boolean flags.
 * Every member is a plain getter or setter except update(), which reads the string stored by
 * setUpdate(). Numeric fields are typed as Number, so callers pick the reading they need, such as
 * intValue() or longValue(). Fields are package-private, so code in the same package can also read
 * and write them directly.
 */
package com.meldalia.android.beans;

public class CatalogPlaceholder {

    String catalogName;
    String catalogCode;
    /**
     * The field and its accessors share this spelling, so a rename has to change all three
     * together.
     */
    String cateogryId;
    String thumbName;
    String thumbBigName;
    String thumbUrl;
    String thumbBigUrl;
    String structureUrl;
    Number catalogVersion;
    Number catalogType;
    Number lastPreview;
    Number expire;
    
    /**
     * A primitive boolean, so it reads false until setRestoreDownload(true) is called.
     */
    boolean restoreDownload;

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }


    /**
     * An Integer kept apart from catalogVersion, so getVersion() returns null until a value is
     * set.
     */
    Integer version;

    /**
     * Independent of the update string below: setUpdating() and setUpdate() never change each
     * other.
     */
    boolean updating;

    String update;

    /**
     * Gives true only when the stored string is exactly "1": setUpdate("1") yields true, while
     * null, "0", "true" or " 1" all yield false.
     */
    public boolean update(){
        return update != null && "1".equals(update);
    }

    /**
     * A primitive boolean, so it reads false until setIsProtected(true) is called.
     */
    boolean isProtected;

    public void setIsProtected(boolean isProtected){
        this.isProtected =isProtected;
    }

    public boolean getIsProtected(){
        return isProtected;
    }

    /**
     * Also a primitive that defaults to false until set.
     */
    boolean isEnableuserslist;


    public void setIsEnableuserslist(boolean isEnableuserslist){
        this.isEnableuserslist =isEnableuserslist;
    }

    public boolean getIsEnableuserslist(){
        return isEnableuserslist;
    }

    public void setUpdate(String update){
        this.update=update;
    }



    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean getUpdating() {
        return updating;
    }

    public String getCatalogCode() {
        return catalogCode;
    }


    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() {
        return version;
    }

    public void setCatalogCode(String catalogCode) {
        this.catalogCode = catalogCode;
    }



    public String getThumbName() {
        return thumbName;
    }

    public void setThumbName(String thumbName) {
        this.thumbName = thumbName;
    }

    public String getThumbBigName() {
        return thumbBigName;
    }

    public void setThumbBigName(String thumbBigName) {
        this.thumbBigName = thumbBigName;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbBigUrl() {
        return thumbBigUrl;
    }

    public void setThumbBigUrl(String thumbBigUrl) {
        this.thumbBigUrl = thumbBigUrl;
    }

    public String getStructureUrl() {
        return structureUrl;
    }

    public void setStructureUrl(String structureUrl) {
        this.structureUrl = structureUrl;
    }

    public Number getCatalogVersion() {
        return catalogVersion;
    }

    public void setCatalogVersion(Number catalogVersion) {
        this.catalogVersion = catalogVersion;
    }

    public Number getCatalogType() {
        return catalogType;
    }

    public void setCatalogType(Number catalogType) {
        this.catalogType = catalogType;
    }

    public Number getLastPreview() {
        return lastPreview;
    }

    public void setLastPreview(Number lastPreview) {
        this.lastPreview = lastPreview;
    }

    public Number getExpire() {
        return expire;
    }

    public void setExpire(Number expire) {
        this.expire = expire;
    }

	public boolean isRestoreDownload() {
		return restoreDownload;
	}

	public void setRestoreDownload(boolean restoreDownload) {
		this.restoreDownload = restoreDownload;
	}

	public String getCateogryId() {
		return cateogryId;
	}

	public void setCateogryId(String cateogryId) {
		this.cateogryId = cateogryId;
	}

}
