/*
 * Holds one contact's name, phone and a type number. Equality and hashing use only the name and
 * phone, so the same name with the same number counts once.
 */
package com.dormeren.vvmclient.android.ui.activity;

/**
 * 封装联系人信息类，防止一个联系人，多个电话号码出现。
 */
public class ContactBeen {
	
	
	private String name;
	private String phone;
	private int moblieType;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getMoblieType() {
		return moblieType;
	}
	public void setMoblieType(int moblieType) {
		this.moblieType = moblieType;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	@Override
	public boolean equals(Object ob) {
		boolean result = false;
		if(ob == null){
			result = false;
		}else if(ob instanceof ContactBeen){
			ContactBeen contactBeen = (ContactBeen)ob;
			
			// Both names and both phones must be non-null and equal. Any null gives false, even
			// when comparing an object with itself, and moblieType is never compared.
			if(this.name != null && contactBeen.getName() != null && this.name.equals(contactBeen.name) 
					&& this.getPhone() != null && contactBeen.getPhone() != null && this.phone.equals(contactBeen.getPhone())){
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Built from the name and phone, as equals compares them.
	 */
	@Override
	public int hashCode() {
		// Name "A" (hash 65) with phone "1" (hash 49) gives 31 * 65 + 49 = 2064; a null field adds
		// 0.
		return 31 * (name == null ? 0 : name.hashCode()) + (phone == null ? 0 : phone.hashCode());
	}
}
