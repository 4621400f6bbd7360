/*
 * Pairs a Ws_CarClass with a local id and a show flag. Two instances are equal when their car
 * classes report equal car class ids; id and show play no part in equality.
 */
package com.sellarel.jlimomapprototype.utils.database.obj;

import com.sellarel.ws.obj.car.Ws_CarClass;

public class CarClassObj {

	private long id = -1;
	private boolean show = true;
	private Ws_CarClass carClass;

	public CarClassObj(long id, boolean show, Ws_CarClass carClass) {
		super();
		setId(id);
		setShow(show);
		setCarClass(carClass);
	}

	/**
	 * Leaves id at -1 and show at true.
	 */
	public CarClassObj(Ws_CarClass carClass) {
		super();
		setCarClass(carClass);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public Ws_CarClass getCarClass() {
		return carClass;
	}

	public void setCarClass(Ws_CarClass carClass) {
		this.carClass = carClass;
	}

	@Override
	public boolean equals(Object o) {

		// Both objects need a non-null car class with a non-null id, since getCarClassId is called
		// on each.
		if (o instanceof CarClassObj) {
			CarClassObj cco = (CarClassObj) o;
			return cco.getCarClass().getCarClassId().equals(getCarClass().getCarClassId());
		} else {
			return false;
		}
	}
}
