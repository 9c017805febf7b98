/*
 * Parcelable value type for a catalog category whose identity is its id alone. equals and hashCode
 * both read only id, and a null id equals only another null id. The name and id are written to a
 * parcel in that order and read back in the same order.
 */
package com.meldalia.android.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A catalog category from the catalogs list. Id "-1" is the category holding every catalog.
 * Two categories are equal when their ids are, whatever their names, so a map keyed by category
 * can be read with new Category("", id).
 */
public class Category implements Parcelable {

	private String name;
	private String id;

	public Category(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Category)) {
			return false;
		}
		Category other = (Category) o;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(id);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first string read becomes the name
			// and the second the id, matching writeToParcel.
			return new Category(in.readString(), in.readString());
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
