package com.peldeto.ixapp.service;

/**
 * Typisierovane reasony ukoncenia hovoru
 */
public enum DisconnectReason {
	NORMAL(0, 0, 0),
	FORCED(0, 0, 2),
	TIMEOUT(2, 3, 1),
	BUSY(1, 3, 7),
	CANCEL_GROUP(0, 3, 0),
	COMMUNICATION_ERROR(3, 3, 2),
	UNKNOWN(1, 3, 2);		// todo - treba korektne mapovanie
	
	/**
	 * stavova konstanta - zostana v CallState
	 */
	private int mStateValue;

	/**
	 * xheader konstanta - sa posle vo vystupnej xheaderi
	 */
	private int mXHeaderValue;

	/**
	 * paging konstanta
	 */
	private int mPagingValue;
	
	/**
	 * Konstruktor, ktory pridava reason hodnoty relevantne k danemu statusu hovoru
	 */
	private DisconnectReason(int stateValue, int xHeaderValue, int pagingValue) {
		this.mStateValue = stateValue;
		this.mXHeaderValue = xHeaderValue;
		this.mPagingValue = pagingValue;
	}
	
	/** gettery */
	public int getStateConstant() {
		return mStateValue;
	}

	public int getXHeaderConstant() {
		return mXHeaderValue;
	}

	public int getPagingConstant() {
		return mPagingValue;
	}

	/**
	 * Z xheadery urcuje typovy disconnect reason
	 * @param xHeaderValue xHeaderValue
	 * @return DisconnectReason
	 */
	public DisconnectReason fromXHeader(int xHeaderValue) {
		switch(xHeaderValue) {
			case 0x0:
			case 0x3:
				return NORMAL;
			default:
				return UNKNOWN;
		}
	}

}
