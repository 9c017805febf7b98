package com.meldalia.android.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder. Every field starts null except the two lists, which start empty so their
 * getters return a usable list until a setter replaces it.
 */
public class Catalog {
	
		String catalogId;
		String catalogName;
		String catalogCover;
		/**
		 * catalogType and pagesCount are boxed Number rather than primitives, so both read as null
		 * until they are set.
		 */
		Number catalogType;		
		String urlCover;
		String urlDb;
		Number pagesCount;
		String urlSkin;
		String urlTemplates;
		String urlGeneralResourcesZip;
		
		
		
		/**
		 * getPages() returns this list itself, so adding pages through it changes the catalog.
		 * Nothing keeps pagesCount in step with the list size.
		 */
		List<Page> pages = new ArrayList<Page>();
		List<WidgetCategoryDetail>   mWidgetsCategories = new ArrayList<WidgetCategoryDetail>();

		public List<WidgetCategoryDetail> getWidgetsCategories() {
			return mWidgetsCategories;
		}

		/**
		 * Stores the given list itself, not a copy. Passing null makes getWidgetsCategories()
		 * return null afterwards.
		 */
		public void setWidgetsCategories(List<WidgetCategoryDetail> widgetsCategories) {
			this.mWidgetsCategories = widgetsCategories;
		}

		/**
		 * @return the catalogId
		 */
		public String getCatalogId() {
			return catalogId;
		}

		/**
		 * @param catalogId the catalogId to set
		 */
		public void setCatalogId(String catalogId) {
			this.catalogId = catalogId;
		}

		/**
		 * @return the catalogName
		 */
		public String getCatalogName() {
			return catalogName;
		}

		/**
		 * @param catalogName the catalogName to set
		 */
		public void setCatalogName(String catalogName) {
			this.catalogName = catalogName;
		}

		/**
		 * @return the catalogCover
		 */
		public String getCatalogCover() {
			return catalogCover;
		}

		/**
		 * @param catalogCover the catalogCover to set
		 */
		public void setCatalogCover(String catalogCover) {
			this.catalogCover = catalogCover;
		}

		/**
		 * @return the catalogType
		 */
		public Number getCatalogType() {
			return catalogType;
		}

		/**
		 * @param catalogType the catalogType to set
		 */
		public void setCatalogType(Number catalogType) {
			this.catalogType = catalogType;
		}


		/**
		 * @return the urlCover
		 */
		public String getUrlCover() {
			return urlCover;
		}

		/**
		 * @param urlCover the urlCover to set
		 */
		public void setUrlCover(String urlCover) {
			this.urlCover = urlCover;
		}

		/**
		 * @return the urlDb
		 */
		public String getUrlDb() {
			return urlDb;
		}

		/**
		 * @param urlDb the urlDb to set
		 */
		public void setUrlDb(String urlDb) {
			this.urlDb = urlDb;
		}

		/**
		 * @return the pagesCount
		 */
		public Number getPagesCount() {
			return pagesCount;
		}

		/**
		 * @param pagesCount the pagesCount to set
		 */
		public void setPagesCount(Number pagesCount) {
			this.pagesCount = pagesCount;
		}

		/**
		 * @return the urlSkin
		 */
		public String getUrlSkin() {
			return urlSkin;
		}

		/**
		 * @param urlSkin the urlSkin to set
		 */
		public void setUrlSkin(String urlSkin) {
			this.urlSkin = urlSkin;
		}

		/**
		 * @return the urlTemplates
		 */
		public String getUrlTemplates() {
			return urlTemplates;
		}

		/**
		 * @param urlTemplates the urlTemplates to set
		 */
		public void setUrlTemplates(String urlTemplates) {
			this.urlTemplates = urlTemplates;
		}

		
	
		public String getUrlGeneralResourcesZip() {
			return urlGeneralResourcesZip;
		}

		public void setUrlGeneralResourcesZip(String urlGeneralResourcesZip) {
			this.urlGeneralResourcesZip = urlGeneralResourcesZip;
		}

		/**
		 * @return the pages
		 */
		public List<Page> getPages() {
			return pages;
		}

		/**
		 * @param pages the pages to set
		 */
		public void setPages(List<Page> pages) {
			this.pages = pages;
		}

	

		
		

}
