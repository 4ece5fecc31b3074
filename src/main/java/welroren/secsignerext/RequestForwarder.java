/*
 * Runs a background thread that reads queued SecSign ID requests from the database in ascending ID
 * order and sends them in batches to a fallback server through the SecPKI API. Each reply names
 * the next request ID the server wants, and that ID becomes the cursor for the next read, so the
 * fallback server decides where forwarding resumes. Each pass of the loop runs in one transaction,
 * which is committed on success or rolled back on any exception. About every thousand successful
 * passes, old queue entries are also deleted.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignReqQueueE;
import welroren.secpki.api.ReplicationRequest;
import welroren.secpki.api.ReplicationResponse;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

/**
 * Thread to forward requests to the fallback server.
 */
class RequestForwarder extends Thread {

	private int retentionPeriod;

	private int batchSize;

	private RequestContext context;

	private int runIntervalMillis;

	private SecPKIApiIntern apiClient;

	private String authLogin;

	private String authPassword;

	private String authSecret;

	/**
	 * Starts the forwarder thread and returns it. It returns null without starting anything when
	 * the forward interval is negative or the context has no SecPKI API.
	 */
	public static RequestForwarder startForwarder (final RequestContext context) {

		final PoolSettings props = context.getSettings ();

		final int runInterval = props.getForwardInterval ();

		if (runInterval < 0) {
			return null;
		}

		final SecPKIApiIntern api = context.getSecPKIApi ();

		if (null == api) {
			Log.warning ("No SecPKI API available. Requests cannot be forwarded to fall back servers.");
			return null;
		}

		final int retentionPeriod = props.getRequestRetentionPeriod ();

		final RequestForwarder requestForwarder =
				new RequestForwarder (context, runInterval, retentionPeriod, api);

		requestForwarder.setName ("SecSign-ID-req-forwarder" +
				ThreadNames.idOf (requestForwarder) + ">" + ThreadNames.current ());

		requestForwarder.start ();

		return requestForwarder;
	}

	/**
	 * Takes the credentials and batch size from the same pool settings that startForwarder reads.
	 */
	private RequestForwarder (final RequestContext context, final int runIntervalMillis,
			final int retentionPeriod, final SecPKIApiIntern api) {

		this.context = context;

		this.runIntervalMillis = runIntervalMillis;

		this.retentionPeriod = retentionPeriod;

		this.apiClient = api;

		final PoolSettings props = context.getSettings ();

		this.authLogin = props.getForwardingLogin ();

		this.authPassword = props.getForwardingPassword ();

		this.authSecret = props.getForwardingSecret ();

		this.batchSize = props.getForwardBatchSize ();
	}

	@Override
	public void run () {

		Log.info ("Thread to forward SecSign ID requests to the fallback servers started. Run interval is " +
				runIntervalMillis + " milli seconds.");

		// Cursor holding the next request ID the fallback server asked for. It is null until the
		// first reply, and null again whenever the server returns no ID, which restarts the query
		// at ID 1.
		Long nextRequest = null;

		// Counts committed passes only, so the cleanup below runs on the pass that follows 1001
		// successful ones.
		int loop = 0;

		while (true) {

			boolean sleep = true;

			Connection conn = null;

			try {

				conn = context.getDbPool ().getConnection ();

				// Manual commit keeps the read and the optional cleanup delete in one transaction
				// that the catch block can roll back.
				conn.setAutoCommit (false);

				final SecSignReqQueueDao dao =
						new SecSignReqQueueDao (context, null);

				final SecSignReqQueueE condition = new SecSignReqQueueE ();

				// Example with batch size 50 and cursor 101: this selects IDs 101 and up,
				// ascending, at most 50 rows.
				condition.addCondition ("SecSignReqQueueEID", BusinessObject.GREATER_EQUAL,
						null == nextRequest ? Long.valueOf (1) : nextRequest);

				condition.setLimit (batchSize);

				condition.setOrderBy ("SecSignReqQueueEID ASC");

				final List<SecSignReqQueueE> forwardableList = dao.find (condition, conn);

				// An empty result keeps the cursor unchanged, and the thread sleeps.
				if (!forwardableList.isEmpty ()) {

					final SecSignReqQueueE[] forwardables = forwardableList.toArray (new SecSignReqQueueE[0]);

					Log.debug ("Retrieved " + forwardables.length +
							" requests from the database to send to the fallback server.");

					final Long requestedByServer = forwardBatch (forwardables, nextRequest);

					// continue without pause while the fallback server makes progress
					if (null != requestedByServer) {

						// Example: with cursor 101, a reply of 151 starts the next pass at once
						// from 151. A reply of 101 makes the thread sleep and then resend the same
						// batch.
						if (null == nextRequest || requestedByServer.intValue () > nextRequest.intValue ()) {

							sleep = false;
						}
					}

					nextRequest = requestedByServer;
				}

				if (loop > 1000) {

					loop = 0;

					// Entries created at or before this cut-off are deleted within the same
					// transaction.
					final Date oldestDate = DateUtil.relativeToNow (-retentionPeriod);

					Log.info ("Removing all queued SecSign ID requests older than " + oldestDate +
							" from the database.");

					final SecSignReqQueueE removeCond = new SecSignReqQueueE ();

					removeCond.addCondition ("datecreated", BusinessObject.LESS_EQUAL, oldestDate);

					final long affectedLines = dao.delete (removeCond, conn);

					Log.debug ("Removed " + affectedLines + " queued SecSign ID requests from the database.");
				}

				conn.commit ();

				loop++;

			} catch (final Exception e) {

				Log.exception (e);

				final String msg =
						"Could not forward a request to the fall back SecSign ID servers: " +
								e.getMessage () + ".";

				Log.error (msg);

				// The sleep flag stays true after a failure, so a lasting failure sends one alert
				// per run interval.
				context.sendAlert ("Forwarding SecSign ID request to the fallback servers failed", msg, false);

				try {
					Log.exception (e);
					Log.error ("Rollback the DB connection of the failed forwarded request.");
					context.getDbPool ().rollback (conn, e);

				} catch (final SQLException e1) {

					Log.exception (e1);
					Log.error ("Rollback of the DB connection of the failed forwarded request failed due to: " +
							e1.getMessage ());
				}
			} finally {

				try {
					context.getDbPool ().release (conn);
				} catch (final IllegalStateException e) {
					Log.exception (e);
				}
			}

			if (sleep) {

				try {
					Thread.sleep (runIntervalMillis);

				} catch (final InterruptedException e) {

					Log.debug ("Sleep of SecSign ID request forwarder thread interrupted due to: " +
							e.getMessage ());
				}
			}
		}
	}

	/**
	 * Sends one batch and returns the ID the server wants next, or null if it gave none. A
	 * non-zero status raises an alert, but the ID is still returned to run.
	 */
	private final Long forwardBatch (final SecSignReqQueueE[] forwardables, final Long lastID)
			throws WorkflowException,
			SecPKIApiException {

		if (null == forwardables || forwardables.length < 1) {

			throw new WorkflowException ("Forward to fallback server called without requests.");
		}

		// Largest queue ID in the batch, used only to check the server's reply.
		int greatestHit = -1;

		for (final SecSignReqQueueE forwardable : forwardables) {

			final int queueID = forwardable.getId ().intValue ();

			greatestHit = Math.max (greatestHit, queueID);

			Log.fine ("Forwarding the queued SecSign ID request with ID " +
					queueID + " of type " + forwardable.getType () + " to the fall back server.");
		}

		final ReplicationRequest requestObs = new ReplicationRequest ();

		requestObs.setRequests (forwardables);

		requestObs.setApplicationPINAuthentication (authLogin, authPassword, authSecret);

		// On the first pass, and after a null reply, no start ID is sent.
		if (null != lastID) {

			requestObs.setStartId (lastID);

			Log.debug ("The fallback server had requested the requests starting with ID " + lastID);
		}

		final ReplicationResponse status = apiClient.replicateSecSignIDRequests (requestObs, false);

		Long nextRequestId = status.getNextRequestId ();

		if (status.getStatusCode () == 0) {

			Log.fine ("The batch of requests was executed successfully at the fall back server.");

		} else {

			final String msg = "A request failed at the fall back server with status " +
					status.getStatusCode () + ": " + status.getStatusMsg ();

			Log.error (msg);

			context.sendAlert ("Forwarded SecSign ID request failed at the fallback server", msg, false);
		}

		if (null == nextRequestId) {

			Log.warning ("The fallback server did not return the ID of the SecSign ID request it needs next." +
					" Will send the same request again after a short break.");

		} else if (nextRequestId.intValue () != greatestHit + 1) {

			// Example: a batch of 101 to 150 gives greatestHit 150, so the expected reply is 151.
			// Any other value is only logged and is still used as the cursor.
			Log.warning ("The fallback server requests the SecSign ID request with ID " + nextRequestId +
					". The last request in the batch just sent had the ID " + greatestHit + ".");

		} else {

			Log.debug ("ID of the next SecSign ID request requested by the fallback server: " +
					nextRequestId + ".");
		}

		return nextRequestId;
	}
}
