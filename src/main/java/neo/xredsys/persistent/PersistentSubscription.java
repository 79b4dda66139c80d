package neo.xredsys.persistent;

import java.math.BigDecimal;

import neo.xredsys.Subscription;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentSubscription extends Subscription implements
		FossilFactory {
	private int					subscriptionID;
	// This is used as key when working against the database		
	private BigDecimal 			subscriptionIDBD;
	
	public PersistentSubscription() {
	}

	public Fossil createFossil() {
		Fossil fossil = new Fossil();
		
		// Subscription (subscriptionIDBD, info)
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "subscriptionIDBD", "Subscription", "subscriptionID" ) ); 
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "info", "Subscription", "information" ) );
		fossil.addKey( "subscriptionIDBD" );
		
		return fossil;
	}
	
	/**
	 * @return  Returns the subscriptionID.
	 */
	public int getSubscriptionID() {
		return subscriptionID;
	}
	/**
	 * @return  Returns the subscriptionIDBD.
	 */
	public BigDecimal getSubscriptionIDBD() {
		return subscriptionIDBD;
	}
	/**
	 * @param subscriptionIDBD  The subscriptionIDBD to set.
	 */
	public void setSubscriptionIDBD(BigDecimal subscriptionIDBD) {
		this.subscriptionIDBD = subscriptionIDBD;
		// Keeps the int copy in step with the key; a null key gives 0, and intValue drops any
		// fraction and wraps values outside the int range.
		if (this.subscriptionIDBD != null)
			subscriptionID = this.subscriptionIDBD.intValue();
		else
			subscriptionID = 0;
	}

	/**
	 * @param subscriptionID  The subscriptionID to set.
	 */
	public void setSubscriptionID(int subscriptionID) {
		this.subscriptionID = subscriptionID;
		// Both setters update both fields, so the BigDecimal key used by the mapping matches the
		// int id.
		this.subscriptionIDBD = BigDecimal.valueOf(subscriptionID);
	}

}
