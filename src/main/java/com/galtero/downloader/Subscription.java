/*
 * Holds a subscription offer and its nested item and form-field lists, and passes the whole tree
 * through a Parcel. Fields are package-private and set directly by code in this package; the
 * public side only reads. writeToParcel writes every list as a count followed by its entries, and
 * CREATOR reads them back in the same order, so the two must change together.
 */
package com.galtero.downloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One subscription offer of the publisher: payment method, price, description, the items it
 * covers and the form fields the buyer fills in. Filled by SubscriptionFormRequest.
 */
public class Subscription implements Parcelable {

	/**
	 * One covered item; set only from within the package.
	 */
	public static class Item {
		String issueName, publicationName, subscriptionType;

		public String getIssueName() {
			return issueName;
		}

		public String getPublicationName() {
			return publicationName;
		}

		public String getSubscriptionType() {
			return subscriptionType;
		}
	}

	public static class Field {
		/**
		 * One choice of a selection field: a numeric id and the name to display.
		 */
		public static class SelectionValue {
			int id;
			String printableName;

			public int getId() {
				return id;
			}

			public String getPrintableName() {
				return printableName;
			}
		}

		String fieldName, fieldType, description;
		boolean required;
		/**
		 * Initialized to an empty list, so a field without choices reports size zero instead of
		 * null.
		 */
		List<SelectionValue> selectionValues = new ArrayList<SelectionValue>();

		public String getFieldName() {
			return fieldName;
		}

		public String getFieldType() {
			return fieldType;
		}

		public String getDescription() {
			return description;
		}

		public boolean isFieldRequired() {
			return required;
		}

		public List<SelectionValue> getSelectionValues() {
			return selectionValues;
		}

		public SelectionValue getSelectionValueAt(int i) {
			return selectionValues.get(i);
		}
	}

	String paymentMethod, price, description;
	List<Item> items = new ArrayList<Item>();
	List<Field> fields = new ArrayList<Field>();

	/**
	 * Package-private, so instances come from code in this package or from CREATOR.
	 */
	Subscription() {
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public int getItemSize() {
		return items.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getItemSize() minus one.
	 */
	public Item getItemAt(int i) {
		return items.get(i);
	}

	public int getFieldSize() {
		return fields.size();
	}

	public Field getFieldAt(int i) {
		return fields.get(i);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(paymentMethod);
		dest.writeString(price);
		dest.writeString(description);
		// Each list is preceded by its size so the reader knows how many entries follow.
		dest.writeInt(items.size());
		for (Item it : items) {
			dest.writeString(it.issueName);
			dest.writeString(it.publicationName);
			dest.writeString(it.subscriptionType);
		}
		dest.writeInt(fields.size());
		for (Field f : fields) {
			dest.writeString(f.fieldName);
			dest.writeString(f.fieldType);
			dest.writeString(f.description);
			// Booleans travel as ints 1 or 0.
			dest.writeInt(f.required ? 1 : 0);
			dest.writeInt(f.selectionValues.size());
			for (Field.SelectionValue v : f.selectionValues) {
				dest.writeInt(v.id);
				dest.writeString(v.printableName);
			}
		}
	}

	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		public Subscription createFromParcel(Parcel in) {
			Subscription s = new Subscription();
			s.paymentMethod = in.readString();
			s.price = in.readString();
			s.description = in.readString();
			// Counts down from the written size; example: two items, then one field with three
			// choices reads 2, two item triples, 1, one field header, 3, three id-name pairs.
			for (int i = in.readInt(); i > 0; i--) {
				Item it = new Item();
				it.issueName = in.readString();
				it.publicationName = in.readString();
				it.subscriptionType = in.readString();
				s.items.add(it);
			}
			for (int i = in.readInt(); i > 0; i--) {
				Field f = new Field();
				f.fieldName = in.readString();
				f.fieldType = in.readString();
				f.description = in.readString();
				f.required = in.readInt() != 0;
				for (int j = in.readInt(); j > 0; j--) {
					Field.SelectionValue v = new Field.SelectionValue();
					v.id = in.readInt();
					v.printableName = in.readString();
					f.selectionValues.add(v);
				}
				s.fields.add(f);
			}
			return s;
		}

		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};
}
