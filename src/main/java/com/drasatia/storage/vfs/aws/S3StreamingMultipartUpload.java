/*
 * Copies bytes written to a ring buffer into an S3 multipart upload, running on its own thread as
 * a Runnable. A writer obtains getOutputStream while run initiates the upload and repeatedly reads
 * whatever the buffer holds. Each chunk is uploaded as a numbered part, with up to three attempts
 * per part, and its ETag is collected; when the buffer reports done, the parts are completed into
 * one object. Any failure aborts the upload and passes the exception to the buffer, and the buffer
 * is marked done in every case.
 */
package com.drasatia.storage.vfs.aws;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3StreamingMultipartUpload implements Runnable {
	private final AmazonS3 mS3Client;
	private final String mBucket;
	private final String mKey;
	private final ObjectMetadata mObjectMetadata;
	private final BlockingRingBuffer mBuffer;
	private final Logger mLogger = LoggerFactory.getLogger(this.getClass());
	// maximum number of upload attempts per part
	private final int mMaxRetries = 3;

	public S3StreamingMultipartUpload(AmazonS3 pClient, String pBucket,
		String pKey, ObjectMetadata pObjectMetadata) {
		this.mS3Client = pClient;
		this.mBucket = pBucket;
		this.mKey = pKey;
		this.mObjectMetadata = pObjectMetadata;
		this.mBuffer = new BlockingRingBuffer();
	}

	/**
	 * Package-private, so only classes in this package can get the stream the producer writes
	 * into.
	 */
	OutputStream getOutputStream() {
		return mBuffer.getOutputStream();
	}

	@Override
	public void run() {
		// A single PART_SIZE array is reused for every part, which is safe only because each part
		// is fully uploaded before the next read overwrites it.
		byte[] currentBuffer = new byte[BlockingRingBuffer.PART_SIZE];
		List<PartETag> partETags = new ArrayList<PartETag>();

		InitiateMultipartUploadRequest initRequest =
			new InitiateMultipartUploadRequest(
				mBucket, mKey,
				mObjectMetadata);
		// This runs outside the main try, so a failure here propagates from run without an abort,
		// after fail on the buffer. Without done, the writer's close() sees the failure and throws.
		InitiateMultipartUploadResult initResponse;
		try {
			initResponse = mS3Client.initiateMultipartUpload(initRequest);
		} catch (RuntimeException e) {
			mLogger.error("failed to upload " + mKey + " to S3 bucket " + mBucket
				+ ".", e);
			mBuffer.fail(e);
			throw e;
		}

		InputStream input = mBuffer.getInputStream();

		try {
			int i = 0;
			while (!mBuffer.isDone()) {
				// The available byte count becomes this part's length, so part sizes follow how
				// much the writer produced, not a fixed size.
				int size = mBuffer.getInputAvailable();
				input.read(currentBuffer, 0, size);

				System.out.println("S3StreamingMultipartUpload.size: " + size);
				int retries = 0;
				// Part numbers start at 1, as S3 requires, and increase by one per chunk.
				i++;
				while (true) {
					try {
						UploadPartRequest uploadRequest =
							new UploadPartRequest().withBucketName(mBucket)
								.withKey(mKey)
								.withUploadId(initResponse.getUploadId())
								.withPartNumber(i)
								.withInputStream(
									new ByteArrayInputStream(currentBuffer, 0,
										size)).withPartSize(size);
						partETags.add(mS3Client.uploadPart(uploadRequest)
							.getPartETag());
						break;
					} catch (Exception e) {
						// With three allowed attempts, the first failure warns of 2 more tries,
						// the second warns of 1, and the third rethrows into the outer catch.
						if (++retries == mMaxRetries) {
							throw e;
						}

						mLogger.warn("Upload of part to S3 failed. The upload will be retried "
							+ (mMaxRetries - retries)
							+ " more times.");
					}
				}

				input.close();
			}
			// Completion needs the ETags of every part, listed in upload order.
			CompleteMultipartUploadRequest compRequest =
				new CompleteMultipartUploadRequest(mBucket, mKey,
					initResponse.getUploadId(), partETags);
			mS3Client.completeMultipartUpload(compRequest);
		} catch (Exception e) {
			mLogger.error("failed to upload " + mKey + " to S3 bucket " + mBucket
				+ ".", e);
			// Aborting discards the parts already stored under this upload id.
			mS3Client.abortMultipartUpload(new AbortMultipartUploadRequest(
				mBucket, mKey, initResponse.getUploadId()));
			mBuffer.fail(e);
		} finally {
			// Runs on both success and failure, so the buffer is always marked done when run exits
			// its main block.
			mBuffer.done();
		}

	}
}
