/*
 * Lets new type code texts be inserted into the type table and keeps the inherited cache in step
 * by sending a repopulate payload over the injected bus. startService must run first: it builds
 * and registers the terminal whose class name addresses that payload, and the terminal reloads the
 * cache through populate() when one arrives; stopService unregisters it.
 */
package neo.xredsys.dao;

import com.drasatia.nursery.Inject;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import neo.dbaccess.PreparedStatementTransactionOperation;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.util.bus.Bus;
import neo.util.bus.NopTerminal;
import neo.util.bus.Payload;
import neo.util.bus.Terminal;

public class MutableTypeDaoImpl extends TypeDaoImpl implements MutableTypeDao {
	@Inject
	private Bus mBus;
	private Terminal mTerminal;

	private static final String sRepopulateType = MutableTypeDaoImpl.class.getName() + ".repopulate";

	public void startService() throws Exception {
		validateNotNull(mBus, "bus");

		super.startService();

		mTerminal = new NopTerminal() {
			public void acceptPayload(Payload pPayload) {
				if (sRepopulateType.equals(pPayload.getType())) {
					try {
						populate();
					} catch (SQLException ex) {
						// A failed reload is only logged and not rethrown, so the exception never
						// leaves acceptPayload.
						mLogger.error("Populating internal cache failed", ex);
					}
				}
			}
		};
		mBus.registerTerminal(mTerminal);
	}

	public void stopService() throws Exception {
		mBus.unregisterTerminal(mTerminal);

		super.stopService();
	}

	public void createType(String pCodeText) throws SQLException {
		mContentManager.doTransaction(new InsertTypeAction(pCodeText));

		// Sent only after the insert transaction has returned, addressed by the anonymous
		// terminal's runtime class name.
		mBus.sendPayloadToClass(new Payload(sRepopulateType), mTerminal.getClass().getName());
	}

	class InsertTypeAction extends PreparedStatementTransactionOperation implements ReentrantTransactionOperation {
		private final String mCodeText;

		InsertTypeAction(String pCodeText) {
			mCodeText = pCodeText;
		}

		protected void execute(PreparedStatement pStatement) throws SQLException {
			pStatement.execute();
		}

		protected void populate(PreparedStatement pStatement) throws SQLException {
			pStatement.setString(1, mCodeText);
		}

		protected String createSQL() {
			return "INSERT INTO " + MutableTypeDaoImpl.this.getTableName() + " (" + mTextColumn + ") values (?)";
		}
	}
}
