/*
 * Implements mail-folder reading, searching, deleting and sending on top of JavaMail, with
 * IMAP-specific calls for UID lookups. Reads take a page counted back from the newest message,
 * turn it into a sequence-number range, sort the fetched array, and wrap it as LocalEnvelope
 * objects that skip deleted mail. The send, reply and forward methods each build a MimeMultipart
 * (own text, a label part, the original content or edited LocalParts, then file attachments) and
 * send it over SMTP with the credentials MailAccountManager holds. The edited variants first bind
 * original MIME parts to LocalParts by file name, so kept attachments can reuse the original data.
 * Methods that change flags open the folder READ_WRITE and close it with expunge in a finally
 * block.
 */
package com.tortalia.mail.facade.impl;

import com.tortalia.constant.MailConstant;
import com.tortalia.mail.comparator.ServerMessageComparator;
import com.tortalia.mail.comparator.ServerMessageNumberComparator;
import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.model.Attachment;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalMessage;
import com.tortalia.model.LocalPart;
import com.tortalia.model.MessageEvent;
import com.tortalia.util.StreamUtility;
import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SizeTerm;
import javax.mail.search.SubjectTerm;

/**
 * Keeps no fields of its own: every method works on the folder, message or account passed in or
 * fetched through MailAccountManager, and builds a new FolderFacadeImpl whenever it must look up a
 * folder by full name.
 */
public class MessageFacadeImpl extends PublicImpl implements MessageFacade {
	/**
	 * mode is the open mode passed to Folder.open and only takes effect when the folder is
	 * closed; an already open folder keeps its mode.
	 */
	public List<javax.mail.Message> getMessages(Folder folder, int pageNumber,
			int pageSize, int mode) throws MessagingException {
		List<javax.mail.Message> messagesList = new ArrayList<javax.mail.Message>();
		int msgCount = folder.getMessageCount();
		// Page numbers count positions from the newest message, so pageNumber 1 is the newest. An
		// empty folder or an out-of-range page returns an empty list before the folder is opened.
		if (msgCount <= 0 || pageNumber <= 0 || pageNumber > msgCount) {
			return messagesList;
		}
		// Last position of the window, capped at the message count; for example msgCount 100,
		// pageNumber 95, pageSize 20 gives 114, which is capped to 100.
		int endNumber = pageNumber + pageSize - 1;
		if (endNumber > msgCount) {
			endNumber = msgCount;
		}
		System.out.println("1,2");
		// 打开收件箱
		if (!folder.isOpen()) {
			System.out.println("opening..." + mode);
			folder.open(mode);
		} else {
			System.out.println("not opening..." + mode);
		}

		// Positions map to sequence numbers counted from the end: msgCount 100, pageNumber 1,
		// pageSize 20 fetches messages 81 to 100, and pageNumber 95 with the capped end of 100
		// fetches 1 to 6.
		javax.mail.Message[] msgs = folder.getMessages(msgCount - endNumber
				+ 1, msgCount - pageNumber + 1);
		// The fetched array is sorted in place and returned as a fixed-size list backed by it.
		return sortMessageArrayToList(msgs);
	}

	@Override
	public List<LocalEnvelope> deleteMessages(List<LocalEnvelope> envelopes)
			throws MessagingException {
		// A null or empty list returns null rather than an empty list, as do a missing folder and
		// a UID lookup that finds nothing.
		if (envelopes != null && envelopes.size() > 0) {
			// 找到信件所在的文件夹，并构建信件的操作列表
			FolderFacade folderFacade = new FolderFacadeImpl();
			List<LocalEnvelope> localEnvelopes = new ArrayList<LocalEnvelope>();
			Folder folder = null;
			try {
				// The folder comes from the first envelope only, so every envelope must belong to
				// that folder; the UIDs of all envelopes are looked up there.
				folder = folderFacade.getFolderByFullName(envelopes.get(0)
						.getFolderFullName());
				if (folder == null) {
					return null;
				}
				// 打开文件夹，如果没有打开的话
				if (!folder.isOpen()) {
					// Write access is needed because the DELETED flag is set below; a folder that
					// is already open keeps whatever mode it has.
					folder.open(Folder.READ_WRITE);
				}
				long[] uids = new long[envelopes.size()];
				for (int i = 0; i < envelopes.size(); i++) {
					uids[i] = envelopes.get(i).getUid();
				}
				// The folder must be an IMAPFolder for this cast; the result has one slot per
				// requested UID.
				Message[] messageArr = ((IMAPFolder) folder)
						.getMessagesByUID(uids);
				if (messageArr != null && messageArr.length > 0) {
					// 拷贝信件到Trash，如果不在Trash文件夹的话
					if (folderFacade.getFolderLevel(folder) != 1
							|| !folder.getName().equals("Trash")) {
						// Copies go to the folder whose full name is Trash, before any message is
						// flagged, so the originals still exist when they are copied.
						folder.copyMessages(messageArr, folderFacade
								.getFolderByFullName("Trash"));
					}
					for (Message message : messageArr) {
						// A failure on one message, including a null slot, is printed and skipped,
						// so the remaining messages are still flagged and returned.
						try {
							message.setFlag(Flags.Flag.DELETED, true);
							localEnvelopes.add(new LocalEnvelope(message, this));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					return null;
				}
			} finally {
				// close(true) expunges, which physically removes the messages just flagged
				// DELETED; the folder is closed here even if the caller had it open before.
				if (folder != null && folder.isOpen()) {
					folder.close(true);
				}
			}
			// Holds envelopes only for messages whose flag was set without error.
			return localEnvelopes;
		} else {
			return null;
		}
	}

	@Override
	public ArrayList<Message> getMessages(Folder folder, int pageNumber,
			int pageSize, boolean isSortByMessageDate)
			throws MessagingException {
		// 打开收件箱
		if (!folder.isOpen())
			folder.open(Folder.READ_ONLY);
		// Unlike the mode-taking overload, this one opens the folder READ_ONLY before counting, so
		// the folder is left open even when the page is out of range.
		int msgCount = folder.getMessageCount();
		if (msgCount <= 0 || pageNumber <= 0 || pageNumber > msgCount) {
			return new ArrayList<Message>();
		}
		int endNumber = pageNumber + pageSize - 1;
		if (endNumber > msgCount) {
			endNumber = msgCount;
		}
		// Same window as the mode-taking overload: msgCount 50, pageNumber 41, pageSize 20 gives
		// end 60, capped to 50, and fetches sequence numbers 1 to 10.
		Message[] msgs = folder.getMessages(msgCount - endNumber + 1, msgCount
				- pageNumber + 1);
		// The flag picks ServerMessageComparator when true and ServerMessageNumberComparator when
		// false; either way a new modifiable ArrayList is returned.
		if (isSortByMessageDate) {
			return sortMessageArrayToListByDate(msgs);
		} else {
			return sortMessageArrayToListByNumber(msgs);
		}
	}

	@Override
	public List<javax.mail.Message> searchMessages(Folder folder, String keyWord)
			throws MessagingException {
		// A null message array makes doSearchMessage search the whole folder.
		return doSearchMessage(folder, keyWord, null);

	}

	/**
	 * Matches messages whose subject or From header contains keyWord, searching either the whole
	 * folder or only the given messages, and returns the hits sorted by ServerMessageComparator.
	 */
	private List<javax.mail.Message> doSearchMessage(Folder folder,
			String keyWord, Message[] messages) throws MessagingException {
		if (!folder.isOpen())
			folder.open(Folder.READ_ONLY);
		
		// An empty folder returns an empty modifiable list without running a search.
		if (folder.getMessageCount() <= 0) {
			return new ArrayList<Message>();
		}

		SubjectTerm sjs = new SubjectTerm(keyWord);
		FromStringTerm fst = new FromStringTerm(keyWord);

		OrTerm ort = new OrTerm(sjs, fst);

		// folder.search(term, messages) restricts matching to the given array, which
		// doPageSearchEnvelope uses to search one page at a time.
		return sortMessageArrayToList(messages == null ? folder.search(ort)
				: folder.search(ort, messages));
	}

	@Override
	public int searchEnvelopes(Folder folder, String keyword, int pageNumber,
			int pageSize, int searchModel, List<LocalEnvelope> outenvelopes)
			throws MessagingException {
		// Returns a position rather than a count; see doPageSearchEnvelope for how to feed it back
		// in as the next pageNumber.
		return doPageSearchEnvelope(folder, keyword, pageNumber, pageSize,
				searchModel, outenvelopes);
	}

	@Override
	public List<LocalEnvelope> searchEnvelopes(Folder folder, String keyword,
			int firstEnvelope, int pageSize) throws MessagingException {
		List<LocalEnvelope> result = new ArrayList<LocalEnvelope>();
		// 打开收件箱
		if (!folder.isOpen())
			folder.open(Folder.READ_ONLY);

		SubjectTerm sjs = new SubjectTerm(keyword);
		FromStringTerm fst = new FromStringTerm(keyword);

		OrTerm ort = new OrTerm(sjs, fst);

		// Searches the whole folder at once, sorts every hit, and only then slices, so the cost
		// grows with the total number of hits, not with pageSize.
		javax.mail.Message[] messages = ((IMAPFolder) folder).search(ort);
		if (messages != null && messages.length > 0) {
			Arrays.sort(messages, new ServerMessageComparator());
		} else {
			return result;
		}

		// firstEnvelope is a zero-based offset into the sorted hits: with 45 hits, firstEnvelope
		// 40 and pageSize 20 give subList(40, 45), five messages, and firstEnvelope 50 gives
		// subList(45, 45), an empty list. Deleted messages are dropped afterwards, so a page may
		// be shorter than pageSize.
		return convertMessagesToEnvelops(Arrays.asList(messages).subList(Math.min(firstEnvelope, messages.length), Math.min(firstEnvelope + pageSize, messages.length)));
	}

	private List<javax.mail.Message> doPageSearchMessage(Folder folder,
			String keyWord, int pageNumber, int pageSize)
			throws MessagingException {
		// 打开收件箱
		if (!folder.isOpen())
			folder.open(Folder.READ_ONLY);
		if (folder.getMessageCount() <= 0) {
			return new ArrayList<javax.mail.Message>();
		}

		SubjectTerm sjs = new SubjectTerm(keyWord);
		FromStringTerm fst = new FromStringTerm(keyWord);
		// SizeTerm compares the message size in bytes, so pageSize here acts as a byte limit: only
		// messages of at most pageSize bytes whose subject or sender contains keyWord match;
		// pageNumber is not consulted.
		SizeTerm size = new SizeTerm(ComparisonTerm.LE, pageSize);

		OrTerm ort = new OrTerm(sjs, fst);
		AndTerm andTerm = new AndTerm(size, ort);

		// Searches the whole folder, since no message array is passed.
		return sortMessageArrayToList(folder.search(andTerm));
	}

	private int doPageSearchEnvelope(Folder folder, String keyWord,
			int pageNumber, int pageSize, int searchModel,
			List<LocalEnvelope> outenvelopes) throws MessagingException {
		System.out.println("doPageSearchEnvelope==" + pageNumber + "="
				+ pageSize);
		// doneNumber is the position just past what has been scanned; a non-positive pageNumber
		// starts from position 1 with nothing counted as done.
		int doneNumber = 0;
		if (pageNumber <= 0) {
			doneNumber = doneNumber + 0;
			pageNumber = 1;
		} else {
			doneNumber = pageNumber;
		}
		// 打开收件箱
		if (!folder.isOpen())
			folder.open(Folder.READ_ONLY);
		System.out.println("doPageSearchEnvelope==" + pageNumber + "="
				+ pageSize + "=" + doneNumber);
		int msgCount = folder.getMessageCount();
		// The return value is msgCount when nothing can be scanned, which also tells the caller
		// there is no next page.
		if (msgCount <= 0 || pageNumber <= 0 || pageNumber > msgCount) {
			return msgCount;
		}
		// Scans page after page, newest first, until a page has at least one hit; only that page's
		// matches are added to outenvelopes, which the caller owns and which is appended to, never
		// cleared.
		while (doneNumber <= msgCount) {
			System.out.println("doPageSearchEnvelope==" + pageNumber + "="
					+ pageSize + "=" + doneNumber);
			// Each fetched page is sorted by ServerMessageComparator before it is searched.
			List<javax.mail.Message> msgs = getMessages(folder, pageNumber,
					pageSize, true);

			if (msgs == null || msgs.size() <= 0) {
				return msgCount;
			}
			// Starting at pageNumber 1 with pageSize 20 in a 50-message folder: the windows are
			// positions 1 to 20 (done 21), 21 to 40 (done 41), and 41 to 50 (done 51), after which
			// the loop ends.
			doneNumber += msgs.size();
			System.out.println("doPageSearchEnvelope.result==" + doneNumber);
			List<javax.mail.Message> pageResult = doSearchMessage(folder,
					keyWord, msgs.toArray(new Message[0]));
			if (pageResult.size() > 0) {
				List<LocalEnvelope> pageEnvelops = convertMessagesToEnvelops(pageResult);
				outenvelopes.addAll(pageEnvelops);
				System.gc();
				// Returning doneNumber lets the caller pass it back as pageNumber to resume right
				// after the page that matched; for example a hit in positions 21 to 40 returns 41.
				return doneNumber;
			} else {
				// Without a hit the next window starts at doneNumber, and the loop ends once
				// doneNumber passes msgCount.
				pageNumber = doneNumber;
			}
		}
		System.gc();
		return doneNumber;
	}

	@Override
	public List<javax.mail.Message> getMessages(Folder folder, Long uid)
			throws MessagingException {
		if (!folder.isOpen())
			folder.open(Folder.READ_ONLY);
		if (uid == null) {
			// Without a UID the 20 newest messages are returned, sorted by
			// ServerMessageComparator.
			return getMessages(folder, 1, 20, true);
		} else {
			IMAPFolder ifolder = (IMAPFolder) folder;
			// Fetches every existing message from uid up to the UID the server will assign next,
			// so the range covers all messages with UID at least uid.
			javax.mail.Message[] msgs = ifolder.getMessagesByUID(uid.longValue(), 
					ifolder.getUIDNext());
			return sortMessageArrayToList(msgs);
		}
	}

	@Override
	public ArrayList<Message> getRecentMessages(Folder folder, int dayAgo)
			throws MessagingException {
		// A non-positive day count returns an empty list without opening the folder.
		if (dayAgo <= 0) {
			return new ArrayList<Message>();
		}
		Calendar cFrom = Calendar.getInstance();
		// The cutoff is midnight, in the default time zone, dayAgo days back: with dayAgo 1 every
		// message sent since the start of yesterday qualifies.
		cFrom.add(Calendar.DAY_OF_MONTH, dayAgo * (-1));

		cFrom.set(Calendar.HOUR_OF_DAY, 0);
		cFrom.set(Calendar.MINUTE, 0);
		cFrom.set(Calendar.SECOND, 0);
		cFrom.set(Calendar.MILLISECOND, 0);

		ArrayList<Message> localMessages = new ArrayList<Message>();
		int pageNumber = 1;

		while (true) {
			// 打开收件箱
			if (!folder.isOpen())
				folder.open(Folder.READ_ONLY);

			// Pages of 20 are fetched newest first and sorted by ServerMessageComparator before
			// they are scanned.
			ArrayList<Message> messages = getMessages(folder, pageNumber,
					20, true);
			// An empty page returns what was collected as it stands, without the final sort by
			// ServerMessageNumberComparator that the normal exit applies.
			if (messages == null || messages.size() <= 0) {
				return localMessages;
			}

			boolean finish = false;
			for (Message message : messages) {
				// Skips messages already collected, so a message fetched twice is added only once.
				if (localMessages.contains(message)) {
					continue; // this message has done with
				}
				// getSentDate is read as a Date; scanning stops at the first message, in the
				// page's sorted order, sent before the cutoff, and the rest of that page and all
				// later pages are not looked at.
				if (message.getSentDate().getTime() >= cFrom
						.getTimeInMillis()) {
					localMessages.add(message);
				} else {
					finish = true;
					break;
				}
			}
			if (finish) {
				break;
			} else {
				// next page
				pageNumber += 20;
			}
		}
		// Reached only when a message older than the cutoff was found.
		Collections.sort(localMessages, new ServerMessageNumberComparator());
		return localMessages;
	}

	/**
	 * Sorts the caller's array in place; the returned list is a fixed-size view of that array, so
	 * adding to or removing from it throws UnsupportedOperationException.
	 */
	private List<Message> sortMessageArrayToList(Message[] msgs) {
		Arrays.sort(msgs, new ServerMessageComparator());
		return Arrays.asList(msgs);
	}

	/**
	 * Same ordering as sortMessageArrayToList, but copied into a new ArrayList that the caller may
	 * change.
	 */
	private ArrayList<Message> sortMessageArrayToListByDate(Message[] msgs) {
		Arrays.sort(msgs, new ServerMessageComparator());
		ArrayList<Message> result = new ArrayList<Message>();
		for (Message msgObj : msgs) {
			result.add(msgObj);
		}
		return result;
	}

	/**
	 * Orders by ServerMessageNumberComparator and copies into a new modifiable ArrayList.
	 */
	private ArrayList<Message> sortMessageArrayToListByNumber(Message[] msgs) {
		Arrays.sort(msgs, new ServerMessageNumberComparator());
		ArrayList<Message> result = new ArrayList<Message>();
		for (Message msgObj : msgs) {
			result.add(msgObj);
		}
		return result;
	}

	@Override
	public List<LocalEnvelope> getEnvelopes(Folder folder, int pageNumber,
			int pageSize) throws MessagingException {
		// Deleted messages in the page are dropped by convertMessagesToEnvelops, so a page may
		// hold fewer than pageSize envelopes.
		return convertMessagesToEnvelops(getMessages(folder, pageNumber,
				pageSize, true));
	}
	
	@Override
	public List<LocalEnvelope> getEnvelopes(StringBuilder mailStatus, 
			Folder folder, int pageNumber, int pageSize) throws MessagingException {
		// mailStatus must not be null, as timing lines are appended to it here and in the private
		// overload.
		ArrayList<Message> messages = getMessages(mailStatus, folder, pageNumber,
				pageSize, true);
		Date start = new Date();
		
		List<LocalEnvelope> envelops = convertMessagesToEnvelops(messages);
		// Each timing line starts with CRLF and gives elapsed milliseconds.
		mailStatus.append("\r\n load messages:convertMessagesToEnvelops cost:" + (new Date().getTime() - start.getTime()));
		return envelops;
	}
	
	/**
	 * Same window and sort as the public getMessages, with the time spent opening, fetching and
	 * sorting appended to mailStatus.
	 */
	private ArrayList<Message> getMessages(StringBuilder mailStatus, Folder folder, 
			int pageNumber, int pageSize, boolean isSortByMessageDate)
			throws MessagingException {
		Date rawStart = new Date();
		// 打开收件箱
		if (!folder.isOpen()) {
			folder.open(Folder.READ_ONLY);
		}
		Date start = new Date();
		mailStatus.append("\r\n load messages:check folder.isOpen cost:" + (start.getTime() - rawStart.getTime()));
		int msgCount = folder.getMessageCount();
		// Out-of-range pages return an empty list after the open timing has already been recorded.
		if (msgCount <= 0 || pageNumber <= 0 || pageNumber > msgCount) {
			return new ArrayList<Message>();
		}
		int endNumber = pageNumber + pageSize - 1;
		if (endNumber > msgCount) {
			endNumber = msgCount;
		}
		// msgCount 30, pageNumber 21, pageSize 20 gives end 40, capped to 30, and fetches sequence
		// numbers 1 to 10.
		Message[] msgs = folder.getMessages(msgCount - endNumber + 1,
				msgCount - pageNumber + 1);
		Date start2 = new Date();
		mailStatus.append("\r\n load messages:javamail api cost:" + (start2.getTime() - start.getTime()));
		ArrayList<Message> result = null;
		if (isSortByMessageDate) {
			result = sortMessageArrayToListByDate(msgs);
		} else {
			result = sortMessageArrayToListByNumber(msgs);
		}
		mailStatus.append("\r\n load messages:sort cost:" + (new Date().getTime() - start2.getTime()));
		return result;
	}

	@Override
	public List<LocalEnvelope> getEnvelopes(Folder folder, Long uid)
			throws MessagingException {
		// A null uid yields the newest 20 envelopes; otherwise every message from that UID onward,
		// minus deleted ones.
		return convertMessagesToEnvelops(getMessages(folder, uid));
	}

	@Override
	public List<LocalEnvelope> searchEnvelopes(Folder folder, String keyWord)
			throws MessagingException {
		// Searches the whole folder for subject or sender containing keyWord, then drops deleted
		// messages.
		return convertMessagesToEnvelops(searchMessages(folder, keyWord));
	}

	@Override
	public List<LocalEnvelope> convertMessagesToEnvelops(
			List<javax.mail.Message> messages) {
		List<LocalEnvelope> envelopes = new ArrayList<LocalEnvelope>();
		// A null list gives an empty list, never null.
		if (messages == null) {
			return envelopes;
		}
		for (javax.mail.Message message : messages) {
			try {
				// Messages flagged DELETED are left out; a message whose flags cannot be read is
				// printed and left out as well, so the result keeps input order with gaps.
				if (message.getFlags().contains(Flags.Flag.DELETED))
					continue;
			} catch (MessagingException e) {
				e.printStackTrace();
				continue;
			}
			envelopes.add(new LocalEnvelope(message, this));
		}
		return envelopes;
	}

	@Override
	public Message getMessage(String folderFullName, long messageUID)
			throws MessagingException {
		FolderFacade folderFacade = new FolderFacadeImpl();
		// The folder found by full name is opened READ_ONLY if closed and left open after the
		// lookup.
		Folder folder = folderFacade.getFolderByFullName(folderFullName);
		if (!folder.isOpen()) {
			folder.open(Folder.READ_ONLY);
		}

		// A range from the UID to itself asks for at most that one message; null is returned when
		// it is not found.
		Message[] messages = ((IMAPFolder) folder).getMessagesByUID(
				messageUID, messageUID);
		return (messages == null || messages.length == 0) ? null : messages[0];
	}

	@Override
	public void printParts(Part p) throws MessagingException, IOException {
		// Prints a part tree to standard output, recursing into multipart content; nothing is
		// returned or stored.
		Object o = null;
		o = p.getContent();
		p.getAllHeaders();
		System.out.println("part.getContentType()=="
				+ MimeUtility.decodeText(p.getContentType()));
		System.out.println("part.getFileName()==" + p.getFileName());
		System.out.println("part.getDisposition()==" + p.getDisposition());
		if (o instanceof String) {
			System.out.println("This is a String");
			System.out.println(o);
		} else if (o instanceof Multipart) {
			System.out.println("This is a Multipart=>" +
					((Multipart) o).getCount());
			Multipart mp = (Multipart) o;

			for (int i = 0; i < mp.getCount(); i++) {
				printParts(mp.getBodyPart(i));
			}
		} else if (o instanceof InputStream) {

			// The prefix check includes the semicolon, so a content type with no parameters after
			// the subtype does not match either branch.
			if (p.getContentType().toUpperCase()
					.startsWith("TEXT/HTML;")) {
				System.out.println("This is just an input stream of TEXT/HTML;");
				// The stream is read fully with the charset taken from the content type, so it
				// cannot be read again afterwards.
				System.out.println(MimeUtility
						.decodeText(StreamUtility.streamToString(
								(InputStream) o, StreamUtility
										.getCharset(p.getContentType()))));
			} else if (p.getContentType().toUpperCase()
					.startsWith("MULTIPART/ALTERNATIVE;")) {
				System.out.println("This is just an input stream of MULTIPART/ALTERNATIVE;");
				System.out.println(MimeUtility
						.decodeText(StreamUtility.streamToString(
								(InputStream) o, StreamUtility
										.getCharset(p.getContentType()))));
			} else {
				System.out.println("This is just an input stream");
				System.out.println("part.getDisposition()="
						+ p.getDisposition());
			}
		}
	}

	@Override
	public LocalPart convertParts(Part p, boolean needAttachment)
			throws MessagingException, IOException {
		// The root LocalPart gets id 1 and no parent.
		return convertParts(p, null, 1, needAttachment);
	}

	/**
	 * Builds a LocalPart tree with ids in depth-first order: each child gets one more than the
	 * highest id already used in the previous sibling's subtree. A multipart root (1) whose first
	 * child is a multipart (2) with two leaves (3, 4) gives its second child id 5.
	 */
	private LocalPart convertParts(Part p, LocalPart parentPart, int currentId,
			boolean needAttachment) throws MessagingException, IOException {
		System.out.println("devuser convertParts ");
		LocalPart localPart = new LocalPart();
		localPart.setParent(parentPart);
		localPart.setId(currentId);
		localPart.setType(p.getContentType());
		try {
			// Any failure while decoding falls back to the raw file name, which may be null.
			localPart.setFileName(MimeUtility.decodeText(p.getFileName()));
		} catch (Exception e) {
			localPart.setFileName(p.getFileName());
		}
		localPart.setDisposition(p.getDisposition());
		localPart.setSize(p.getSize());

		// When needAttachment is false, attachment and inline parts keep only their metadata;
		// getContent is never called for them, so their bodies are not read.
		if (!needAttachment
				&& p.getDisposition() != null
				&& (p.getDisposition().equalsIgnoreCase(Part.ATTACHMENT) || p
						.getDisposition().equalsIgnoreCase(Part.INLINE))) {
			return localPart;
		}

		Object content = p.getContent();
		if (content instanceof String) {
			localPart.setTextContent(new StringBuilder((String) content));
		} else if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			// plain/html alternative: only the HTML part is kept
			if (mp.getCount() == 2
					&& StreamUtility.getMimeType(mp.getBodyPart(0)
							.getContentType()).equalsIgnoreCase("TEXT/PLAIN")
					&& StreamUtility.getMimeType(mp.getBodyPart(1)
							.getContentType()).equalsIgnoreCase("TEXT/HTML")) {
				// The single HTML child still gets id currentId + 1, so the skipped plain part
				// uses up no id.
				LocalPart childPart = convertParts(mp.getBodyPart(1),
						localPart, currentId + 1, needAttachment);
				localPart.addChild(childPart);
				// Advances currentId to the last id inside the child's subtree so the next
				// sibling's id follows it.
				currentId = getMaxId(childPart);
			} else {
				for (int i = 0; i < mp.getCount(); i++) {
					LocalPart childPart = convertParts(mp.getBodyPart(i),
							localPart, currentId + 1, needAttachment);
					localPart.addChild(childPart);
					currentId = getMaxId(childPart);
				}
			}
		} else if (content instanceof InputStream) {
			// HTML and alternative streams are read into text with the charset from the content
			// type; the semicolon in the prefix means a type without parameters falls through to
			// the raw stream branch.
			if (p.getContentType().toUpperCase()
					.startsWith("TEXT/HTML;")) {
				localPart.setTextContent(new StringBuilder(MimeUtility
						.decodeText(StreamUtility.streamToString(
								(InputStream) content, StreamUtility
										.getCharset(p.getContentType())))));
			} else if (p.getContentType().toUpperCase()
					.startsWith("MULTIPART/ALTERNATIVE;")) {
				localPart.setTextContent(new StringBuilder(MimeUtility
						.decodeText(StreamUtility.streamToString(
								(InputStream) content, StreamUtility
										.getCharset(p.getContentType())))));
			} else {
				// The stream is stored unread on the LocalPart, so whoever reads it later consumes
				// it.
				localPart.setStream((InputStream) content);
			}
		} else {
			// Any other content object is logged and the LocalPart keeps no content.
			System.out.println("------" + localPart.getFileName()
					+ "==>unknow type");
		}
		return localPart;
	}

	/**
	 * Follows the last child at each level, which holds the highest id because ids are assigned
	 * depth first; a null part gives -1 and a leaf gives its own id.
	 */
	private int getMaxId(LocalPart part) {
		if (part == null) {
			return -1;
		}
		if (part.getChilds() != null && part.getChilds().size() > 0) {
			return getMaxId(part.getChilds().get(part.getChilds().size() - 1));
		} else {
			return part.getId();
		}
	}

	@Override
	public boolean checkAttachment(Part p) throws MessagingException,
			IOException {
		if (p == null) {
			return false;
		}
		// A part marked attachment or inline anywhere in the tree makes the result true, checked
		// before its content is looked at.
		if (p.getDisposition() != null
				&& (p.getDisposition().equalsIgnoreCase(Part.ATTACHMENT) || p
						.getDisposition().equalsIgnoreCase(Part.INLINE))) {
			return true;
		}
		// The prefix test is case-sensitive, so a content type written as MULTIPART is not
		// descended into; the search stops at the first matching child.
		if (p.getContentType().startsWith("multipart")) {
			Multipart mp = (Multipart) p.getContent();

			for (int i = 0; i < mp.getCount(); i++) {
				if (checkAttachment(mp.getBodyPart(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Message sendMessage(String subject, String content,
			Map<Message.RecipientType, Address[]> recipients)
			throws MessagingException {
		// Sends with no file attachments.
		return sendMessage(subject, content, recipients, null);
	}

	@Override
	public Message sendMessage(String subject, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<Attachment> attachments) throws MessagingException {
		System.out.println("devuser:sendMessage");
		Date start = new Date();
		// The smtp settings are put into the JVM-wide system properties, so they remain set for
		// every later Session built from them.
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", "smtp");// 这里我用的是smtp 固定参数
		props.put("mail.smtp.port", MailConstant.DEFAULT_SMTP_PORT);// smtp服务器的端口
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");// 需要认证
		Session session = Session.getInstance(props);
		MimeMessage mail = new MimeMessage(session);

		Transport transport = null;
		try {
			mail.setHeader("X-hiBox-Mobile", "Yes");
			// From and Sender are both the account id, so that id must parse as an email address.
			mail.setFrom(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			addRecipients(recipients, mail);
			mail.setSender(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			mail.setSentDate(new Date());
			mail
					.setSubject(MimeUtility.encodeText(subject, "UTF-8", null));
			
			System.out.println("---sendMessage:init mail cost="+(new Date().getTime()-start.getTime()));
			
			// The body is one text part followed by any file attachments, in that order.
			Multipart multipart = new MimeMultipart();
			BodyPart textBp = new MimeBodyPart();
			textBp.setText(content);
			multipart.addBodyPart(textBp);

			 appendAttachments(attachments, multipart);
			 
			System.out.println("---sendMessage:add attachment cost="+(new Date().getTime()-start.getTime()));

			mail.setContent(multipart, "text/plain" + ";" + "charset=UTF-8");
			System.out.println("---sendMessage:add multipart cost="+(new Date().getTime()-start.getTime()));
			
			// getTransport without arguments uses the mail.transport.protocol property set above,
			// so it returns an smtp transport.
			transport = session.getTransport();
			System.out.println("Sending...");
			// Connects with the account's own SMTP host, port, id and password.
			transport.connect(
					MailAccountManager.getAccount().getSmtpMailServer().getHost(),
					MailAccountManager.getAccount().getSmtpMailServer().getPort(),
					MailAccountManager.getAccount().getId(),
					MailAccountManager.getAccount().getPassword());
			
			System.out.println("---sendMessage:transport.connect cost="+(new Date().getTime()-start.getTime()));
			
			// saveChanges must run before sendMessage, since Transport.sendMessage does not call
			// it; it fills in the MIME and Message-ID headers.
			mail.saveChanges();
			System.out.println("---sendMessage:message.saveChanges cost="+(new Date().getTime()-start.getTime()));
			
			// getAllRecipients returns the TO, CC and BCC addresses added by addRecipients.
			transport.sendMessage(mail, mail.getAllRecipients());
			System.out.println("---sendMessage:transport.sendMessage cost="+(new Date().getTime()-start.getTime()));

			transport.close();
			System.out.println("---sendMessage:transport.close cost="+(new Date().getTime()-start.getTime()));

			System.out.println("Email sent!");
		} catch (MessagingException mex) {
			mex.printStackTrace();
			System.out.println("The email was not sent.");
			throw mex;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			// Closes the transport when a failure happened after it was obtained; on success it
			// was already closed above.
			if (transport != null) {
				transport.close();
			}
		}
		return mail;
	}

	private void addRecipients(Map<Message.RecipientType, Address[]> recipients,
			Message mail) throws MessagingException {
		// A null or empty map adds no recipients.
		if (recipients == null || recipients.size() == 0) {
			return;
		}
		// Only the TO, CC and BCC keys are read; addRecipients appends to any addresses already on
		// the message.
		Address[] tArr = recipients.get(Message.RecipientType.TO);
		if (tArr != null && tArr.length > 0) {
			mail.addRecipients(Message.RecipientType.TO, tArr);
		}
		tArr = recipients.get(Message.RecipientType.CC);
		if (tArr != null && tArr.length > 0) {
			mail.addRecipients(Message.RecipientType.CC, tArr);
		}
		tArr = recipients.get(Message.RecipientType.BCC);
		if (tArr != null && tArr.length > 0) {
			mail.addRecipients(Message.RecipientType.BCC, tArr);
		}
	}

	/**
	 * Adds one body part per Attachment: getFileName supplies the file path read by
	 * FileDataSource, and getName supplies the file name shown to the recipient.
	 */
	private void appendAttachments(List<Attachment> attachments,
			Multipart multipart) throws MessagingException {
		System.out.println("devuser attachments.size="
				+ (attachments == null ? 0 : attachments.size()));
		if (attachments != null && attachments.size() > 0) {
			for (Attachment attachment : attachments) {
				BodyPart attachmentBodyPart = new MimeBodyPart();
				// FileDataSource reads the file when the message is written, so the path must
				// still point to a readable file when the message is sent; its content type comes
				// from the file name.
				FileDataSource source = new FileDataSource(attachment
						.getFileName());
				attachmentBodyPart.setDataHandler(new DataHandler(source));
				try {
					// The display name is MIME-encoded so non-ASCII names survive; if encoding
					// fails the raw name is used.
					attachmentBodyPart.setFileName(MimeUtility
							.encodeText(attachment.getName()));
				} catch (UnsupportedEncodingException e) {
					attachmentBodyPart.setFileName(attachment.getName());
					e.printStackTrace();
				}
				multipart.addBodyPart(attachmentBodyPart);
			}
		}
	}

	@Override
	public Message replyMessage(Message messageToReply, String content,
			Map<Message.RecipientType, Address[]> recipients)
			throws MessagingException {
		// Replies with no file attachments.
		return replyMessage(messageToReply, content, recipients, null);
	}

	@Override
	public Message replyMessage(Message messageToReply, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<Attachment> attachments) throws MessagingException {
		System.out.println("devuser:replyMessage");
		Date start = new Date();
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", "smtp");// 这里我用的是smtp 固定参数
		props.put("mail.smtp.port", MailConstant.DEFAULT_SMTP_PORT);// smtp服务器的端口
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");// 需要认证
		Session session = Session.getInstance(props);
		MimeMessage mail = new MimeMessage(session);

		Transport transport = null;
		try {
			mail.setHeader("X-hiBox-Mobile", "Yes");
			mail.setFrom(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			addRecipients(recipients, mail);

			System.out.println("---reply:Fill in header cost="+(new Date().getTime()-start.getTime()));

			
			mail.setSender(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			mail.setSentDate(new Date());

			// The prefix is added even when the original subject is null, which gives the text
			// null after it.
			String subject = "Re1: " + messageToReply.getSubject();

			subject = MimeUtility.encodeText(subject, "UTF-8", null);
			mail.setSubject(subject);

			Multipart multipart = new MimeMultipart();
			System.out.println("---reply:Create a multi-part to combine the parts cost="+(new Date().getTime()-start.getTime()));

			// Fill it in.
			BodyPart p1 = new MimeBodyPart();
			p1.setText(content + "\n\n");
			multipart.addBodyPart(p1);
			// Create a new part for the original part.
			BodyPart p2 = new MimeBodyPart();
			p2.setText("Original message:\n\n");
			multipart.addBodyPart(p2);
			System.out.println("---reply:Create your new message part cost="+(new Date().getTime()-start.getTime()));

			// Create a new part for the other part.
			// 附件
			BodyPart p3 = new MimeBodyPart();
			// The new part shares the original message's DataHandler, so it carries the original's
			// body content but not its headers.
			p3.setDataHandler(messageToReply.getDataHandler());
			multipart.addBodyPart(p3);
			System.out.println("---reply:Create and fill part for the reply content cost="+(new Date().getTime()-start.getTime()));

			// 附加文件
			appendAttachments(attachments, multipart);
			System.out.println("---reply:Add attachments cost="+(new Date().getTime()-start.getTime()));

			// The type passed here goes with the Multipart, which holds the parts built above.
			mail.setContent(multipart, "text/plain" + ";" + "charset=UTF-8");
			System.out.println("---reply:Associate multi-part with message cost="+(new Date().getTime()-start.getTime()));

			transport = session.getTransport();
			System.out.println("---reply:Send message.init transport cost("+transport.isConnected()+")="+(new Date().getTime()-start.getTime()));
			
			System.out.println("Sending...");
			transport.connect(
					MailAccountManager.getAccount().getSmtpMailServer().getHost(),
					MailAccountManager.getAccount().getSmtpMailServer().getPort(),
					MailAccountManager.getAccount().getId(),
					MailAccountManager.getAccount().getPassword());
			
			System.out.println("---reply:Send message.transport.connect cost("+transport.isConnected()+")="+(new Date().getTime()-start.getTime()));
			
			// Must precede sendMessage, for the same reason as in sendMessage.
			mail.saveChanges();
			System.out.println("---reply:Send message.saveChanges cost="+(new Date().getTime()-start.getTime()));

			transport.sendMessage(mail, mail.getAllRecipients());
			System.out.println("---reply:Send message.transport.sendMessage cost="+(new Date().getTime()-start.getTime()));

			transport.close();
			System.out.println("---reply:Send message.transport.close cost="+(new Date().getTime()-start.getTime()));

		} catch (MessagingException mex) {
			mex.printStackTrace();
			System.out.println("The email was not sent.");
			throw mex;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
		return mail;
	}

	@Override
	public Message replyEditedMessage(Message messageToReply, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<LocalPart> localParts) throws MessagingException {
		// Replies with the edited parts and no file attachments.
		return replyEditedMessage(messageToReply, content, recipients,
				localParts, null);
	}

	@Override
	public Message replyEditedMessage(Message messageToReply, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<LocalPart> localParts, List<Attachment> attachments)
			throws MessagingException {
		// localParts must not be null, since its size is printed before anything else.
		System.out.println("devuser: @MessageFacadeImpl.java-replyEditedMessage:parts.size()="+localParts.size());

		try {
			// Binds the original message's attachment and inline parts to the matching LocalParts;
			// on an IOException the reply still goes out, and unbound attachments are skipped
			// below.
			mergeMessageToLocalParts(messageToReply, localParts);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Date start = new Date();
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", "smtp");// 这里我用的是smtp 固定参数
		props.put("mail.smtp.port", MailConstant.DEFAULT_SMTP_PORT);// smtp服务器的端口
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");// 需要认证
		Session session = Session.getInstance(props);
		MimeMessage mail = new MimeMessage(session);

		Transport transport = null;
		try {
			mail.setHeader("X-hiBox-Mobile", "Yes");
			mail.setFrom(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			addRecipients(recipients, mail);

			System.out.println("---reply:Fill in header cost="+(new Date().getTime()-start.getTime()));
			
			mail.setSender(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			mail.setSentDate(new Date());

			String subject = "Re: " + messageToReply.getSubject();

			subject = MimeUtility.encodeText(subject, "UTF-8", null);
			mail.setSubject(subject);

			Multipart multipart = new MimeMultipart();

			// Fill it in.
			BodyPart p1 = new MimeBodyPart();
			p1.setText(content + "\n\n");
			// Replaces the text/plain type that setText set with an HTML UTF-8 type, and drops the
			// part's MIME-Version header.
			p1.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
			p1.removeHeader("MIME-Version");
			multipart.addBodyPart(p1);
			// Create a new part for the original part.
			BodyPart p2 = new MimeBodyPart();
			p2.setText("Original message:\n\n");
			p2.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
			p2.removeHeader("MIME-Version");
			multipart.addBodyPart(p2);

			// Add the kept parts of the original message.
			if (localParts != null) {
				BodyPart bp = null;
				for (LocalPart localPart : localParts) {
					if (localPart.isDelete()) {
						continue;
					}
					// Text parts are rebuilt from their possibly edited text, as HTML when the
					// LocalPart's MIME type is text/html and as plain text otherwise.
					if (localPart.getTextContent() != null) {
						bp = new MimeBodyPart();
						if ("text/html".equalsIgnoreCase(StreamUtility
								.getMimeType(localPart.getType()))) {
							// The HTML text is set with an explicit UTF-8 type, and the part also
							// gets its own MIME-Version, Content-Type and X-Mailer headers.
							bp.setContent(localPart.getTextContent().toString(),
									"text/html; charset=UTF-8");
							bp.setHeader("MIME-Version", "1.0");
							bp.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
							System.out.println("devuser:"+multipart.getContentType());
							bp.setHeader("X-Mailer", "My own custom mailer");
						} else {
							bp.setText(localPart.getTextContent().toString());
						}
					} else if (Part.INLINE.equalsIgnoreCase(localPart
							.getDisposition())
							|| (Part.ATTACHMENT.equalsIgnoreCase(localPart
									.getDisposition()))) {
						// An attachment or inline part that mergeMessageToLocalParts could not
						// bind by name is left out of the reply.
						if (localPart.getRealPart() == null) {
							continue;
						}
						System.out.println("devuser:replyEditedMessage-localPart.getRealPart() != null");
						bp = new MimeBodyPart();
						// Reuses the bound original part's DataHandler, so the attachment data
						// comes from the original message and not from the LocalPart.
						bp.setDataHandler(localPart.getRealPart()
								.getDataHandler());
					} else {
						// A part that has neither text nor an attachment or inline disposition is
						// left out.
						continue;
					}
					multipart.addBodyPart(bp);	
				}
				
			}
			System.out.println("devuser multipart getCount:"+multipart.getCount());
			System.out.println("---reply:Create and fill part for the reply content cost="+(new Date().getTime()-start.getTime()));
			
			appendAttachments(attachments, multipart);
			System.out.println("---reply:Add attachments cost="+(new Date().getTime()-start.getTime()));

			mail.setContent(multipart, "text/plain" + ";" + "charset=UTF-8");
			System.out.println("devuser reply getLineCount2:"+mail.getLineCount());

			System.out.println("---reply:Associate multi-part with message cost="+(new Date().getTime()-start.getTime()));
			
			transport = session.getTransport();
			System.out.println("---reply:Send message.init transport cost("+transport.isConnected()+")="+(new Date().getTime()-start.getTime()));
			
			System.out.println("Sending...");
			transport.connect(
					MailAccountManager.getAccount().getSmtpMailServer().getHost(),
					MailAccountManager.getAccount().getSmtpMailServer().getPort(),
					MailAccountManager.getAccount().getId(),
					MailAccountManager.getAccount().getPassword());
			
			System.out.println("---reply:Send message.transport.connect cost("+transport.isConnected()+")="+(new Date().getTime()-start.getTime()));
			
			// Must precede sendMessage, for the same reason as in sendMessage.
			mail.saveChanges();

			transport.sendMessage(mail, mail.getAllRecipients());
			transport.close();
			
		} catch (MessagingException mex) {
			mex.printStackTrace();
			System.out.println("The email was not sent.");
			throw mex;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
		System.out.println("devuser reply getLineCount1:"+mail.getLineCount());

		return mail;
	}

	@Override
	public Message forwardMessage(Message messageToForward, String content,
			Map<Message.RecipientType, Address[]> recipients)
			throws MessagingException {
		// Forwards with no file attachments.
		return forwardMessage(messageToForward, content, recipients, null);
	}

	@Override
	public Message forwardMessage(Message messageToForward, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<Attachment> attachments) throws MessagingException {
		System.out.println("devuser:forwardMessage");
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", "smtp");// 这里我用的是smtp 固定参数
		props.put("mail.smtp.port", MailConstant.DEFAULT_SMTP_PORT);// smtp服务器的端口
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");// 需要认证
		Session session = Session.getInstance(props);
		
		// Unlike the reply methods, no sent date is set on the forwarded message.
		MimeMessage mail = new MimeMessage(session);
		Transport transport = null;
		try {
			mail.setHeader("X-hiBox-Mobile", "Yes");
			mail.setFrom(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			addRecipients(recipients, mail);

			mail.setSender(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			
			String subject = "Fwd1: " + messageToForward.getSubject();
			subject = MimeUtility.encodeText(subject, "UTF-8", null);
			mail.setSubject(subject);

			Multipart multipart = new MimeMultipart();

			// Fill it in.
			BodyPart p1 = new MimeBodyPart();
			p1.setText(content + "\n\n");
			multipart.addBodyPart(p1);
			
			// Create a new part for the original part.
			BodyPart p2 = new MimeBodyPart();
			p2.setText("Original message:\n\n");
			multipart.addBodyPart(p2);

			// 附件
			BodyPart p3 = new MimeBodyPart();
			// Carries the original message's body content, not its headers, as the third part.
			p3.setDataHandler(messageToForward.getDataHandler());
			multipart.addBodyPart(p3);

			appendAttachments(attachments, multipart);

			mail.setContent(multipart, "text/plain" + ";" + "charset=UTF-8");

			transport = session.getTransport();
			System.out.println("Sending...");
			transport.connect(
					MailAccountManager.getAccount().getSmtpMailServer().getHost(),
					MailAccountManager.getAccount().getSmtpMailServer().getPort(),
					MailAccountManager.getAccount().getId(),
					MailAccountManager.getAccount().getPassword());
			// Must precede sendMessage, for the same reason as in sendMessage.
			mail.saveChanges();
			transport.sendMessage(mail, mail.getAllRecipients());
			transport.close();
		} catch (MessagingException mex) {
			mex.printStackTrace();
			System.out.println("The email was not sent.");
			throw mex;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
		return mail;
	}

	@Override
	public Message forwardEditedMessage(Message messageToForward,
			String content, Map<Message.RecipientType, Address[]> recipients,
			List<LocalPart> localParts) throws MessagingException {
		// Forwards with the edited parts and no file attachments.
		return forwardEditedMessage(messageToForward, content, recipients,
				localParts, null);
	}

	@Override
	public Message forwardEditedMessage(Message messageToForward,
			String content, Map<Message.RecipientType, Address[]> recipients,
			List<LocalPart> localParts, List<Attachment> attachments)
			throws MessagingException {
		System.out.println("devuser:forwardEditedMessage");
		
		try {
			// Binds original attachment parts by file name first; an IOException is printed and
			// the forward still goes out without the unbound attachments.
			mergeMessageToLocalParts(messageToForward, localParts);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", "smtp");// 这里我用的是smtp 固定参数
		props.put("mail.smtp.port", MailConstant.DEFAULT_SMTP_PORT);// smtp服务器的端口
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");// 需要认证
		Session session = Session.getInstance(props);
		
		MimeMessage mail = new MimeMessage(session);
		Transport transport = null;
		try {
			mail.setHeader("X-hiBox-Mobile", "Yes");
			mail.setFrom(new InternetAddress(MailAccountManager.getAccount()
					.getId()));
			addRecipients(recipients, mail);

			mail.setSender(new InternetAddress(MailAccountManager.getAccount()
					.getId()));

			String subject = "Fwd: " + messageToForward.getSubject();
			subject = MimeUtility.encodeText(subject, "UTF-8", null);
			mail.setSubject(subject);

			Multipart multipart = new MimeMultipart();

			// Fill it in.
			BodyPart p1 = new MimeBodyPart();
			p1.setText(content + "\n\n");
			multipart.addBodyPart(p1);
			
			// Create a new part for the original part.
			BodyPart p2 = new MimeBodyPart();
			p2.setText("Original message:\n\n");
			multipart.addBodyPart(p2);

			// Add the kept parts of the original message.
			if (localParts != null) {
				BodyPart bp = null;
				for (LocalPart localPart : localParts) {
					if (localPart.isDelete()) {
						continue;
					}
					if (localPart.getTextContent() != null) {
						bp = new MimeBodyPart();
						if ("text/html".equalsIgnoreCase(StreamUtility
								.getMimeType(localPart.getType()))) {
							bp.setContent(localPart.getTextContent().toString(),
									"text/html; charset=UTF-8");
						} else {
							bp.setText(localPart.getTextContent().toString());
						}
					} else if (Part.INLINE.equalsIgnoreCase(localPart
							.getDisposition())
							|| (Part.ATTACHMENT.equalsIgnoreCase(localPart
									.getDisposition()))) {
						// Unbound attachment and inline parts are left out.
						if (localPart.getRealPart() == null) {
							continue;
						}
						bp = new MimeBodyPart();
						bp.setDataHandler(localPart.getRealPart()
								.getDataHandler());
					} else {
						continue;
					}
					multipart.addBodyPart(bp);	
				}
				
			}

			appendAttachments(attachments, multipart);

			mail.setContent(multipart, "text/plain" + ";" + "charset=UTF-8");

			transport = session.getTransport();
			System.out.println("Sending...");
			transport.connect(
					MailAccountManager.getAccount().getSmtpMailServer().getHost(),
					MailAccountManager.getAccount().getSmtpMailServer().getPort(),
					MailAccountManager.getAccount().getId(),
					MailAccountManager.getAccount().getPassword());
			// Must precede sendMessage, for the same reason as in sendMessage.
			mail.saveChanges();
			transport.sendMessage(mail, mail.getAllRecipients());
			transport.close();
		} catch (MessagingException mex) {
			mex.printStackTrace();
			System.out.println("The email was not sent.");
			throw mex;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
		return mail;
	}
	

	
	/**
	 * Walks the original message only if at least one kept LocalPart is an attachment or inline
	 * part; otherwise there is nothing to bind.
	 */
	private void mergeMessageToLocalParts(Message message, List<LocalPart> localParts) throws MessagingException, IOException {
		if (message == null || localParts == null || localParts.size() <= 0) {
			return;
		}
		int attachmentPartsCount = 0; 
		for (LocalPart localPart : localParts) {
			if ((localPart.getDisposition() != null 
					&& (localPart.getDisposition().equalsIgnoreCase(Part.ATTACHMENT) 
							|| localPart.getDisposition().equalsIgnoreCase(Part.INLINE))) 
							&& !localPart.isDelete()) {
				attachmentPartsCount += 1;
			}
		}
		if (attachmentPartsCount <= 0) {
			return;
		}
        // The message itself is passed as the root Part of the walk.
        mergeAttachmentPartToLocalParts(message, localParts);
	}

	/**
	 * Matches original parts to LocalParts by decoded file name; the first kept LocalPart with
	 * that name gets the part, and a part without a name matches none. A part marked attachment
	 * or inline is not descended into; only multipart content of other parts is walked.
	 */
	private void mergeAttachmentPartToLocalParts(Part part, List<LocalPart> localParts) throws MessagingException, IOException {
		if (part == null || localParts == null || localParts.size() <= 0) {
			return;
		}
		if ((part.getDisposition() != null && (part.getDisposition()
				.equalsIgnoreCase(Part.ATTACHMENT) 
					|| part.getDisposition().equalsIgnoreCase(Part.INLINE)))) {
			String fileName;
			try {
				// Decoded the same way convertParts decodes names, so names built by convertParts
				// compare equal; a decoding failure falls back to the raw name.
				fileName = MimeUtility.decodeText(part.getFileName());
			} catch (Exception e) {
				fileName = part.getFileName();
			}
			for (LocalPart localPart : localParts) {
				if ((Part.ATTACHMENT.equalsIgnoreCase(localPart.getDisposition()) 
						|| Part.INLINE.equalsIgnoreCase(localPart.getDisposition())) && !localPart.isDelete()) {
					// Because the first kept match always wins, a second original part with the
					// same name rebinds that same LocalPart, and later LocalParts with that name
					// stay unbound.
					if (fileName != null && fileName.equals(localPart.getFileName())) {
						localPart.setRealPart(part);
						break;
					}
				}
			}
		} else {
			// Reads the content of every part that is not an attachment or inline part;
			// non-multipart content is read but not walked.
			Object content = part.getContent();
			if (content instanceof Multipart) {
				Multipart mp = (Multipart) content;
				for (int i = 0; i < mp.getCount(); i++) {
					mergeAttachmentPartToLocalParts(mp.getBodyPart(i), localParts);
				}
			}
		}
	}

	@Override
	public long getMessageUID(Message message) throws MessagingException {
		// The message's folder must be an IMAPFolder.
		IMAPFolder imapFolder = (IMAPFolder) message.getFolder();
		return imapFolder.getUID(message);
	}

	@Override
	public LocalMessage convertServerMessageToLocalMessage(
			javax.mail.Message message, boolean needAttachment)
			throws MessagingException {
		// All conversion work happens in the LocalMessage constructor.
		return new LocalMessage(message, needAttachment);

	}

	@Override
	public List<LocalMessage> convertServerMessagesToLocalMessages(
			List<javax.mail.Message> messages, boolean needAttachment)
			throws MessagingException {
		// A null list returns null, unlike convertMessagesToEnvelops; an exception on any message
		// stops the whole conversion.
		if (messages == null) {
			return null;
		}
		List<LocalMessage> returnList = new ArrayList<LocalMessage>();
		for (int i = 0; i < messages.size(); i++) {
			returnList.add(this.convertServerMessageToLocalMessage(messages
					.get(i), needAttachment));
		}

		return returnList;
	}

	@Override
	public byte[] convertLocalMessageToByteArray(LocalMessage message) {
		// Serializes through StreamUtility, so LocalMessage and everything it holds must be
		// serializable by it.
		return StreamUtility.convertObjectToByteArray(message);
	}

	@Override
	public LocalMessage convertByteArrayToLocalMessage(byte[] message)
			throws MessagingException {
		Object object = StreamUtility.convertByteArrayToObject(message);
		if (object == null)
			return null;
		// A non-null object of another type throws ClassCastException here.
		return (LocalMessage) object;
	}

	@Override
	public byte[] convertLocalMessagesToByteArray(List<LocalMessage> messages) {
		return StreamUtility.convertObjectToByteArray(messages);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<LocalMessage> convertByteArrayToLocalMessages(byte[] messages)
			throws MessagingException {
		Object object = StreamUtility.convertByteArrayToObject(messages);
		if (object == null)
			return null;
		// The cast is unchecked, so a list holding other element types fails only when an element
		// is used.
		return (List<LocalMessage>) object;
	}

	@Override
	public byte[] convertMessageEventToByteArray(MessageEvent messageEvent) {
		return StreamUtility.convertObjectToByteArray(messageEvent);
	}

	@Override
	public MessageEvent convertByteArrayToMessageEvent(byte[] bArray) {
		Object object = StreamUtility.convertByteArrayToObject(bArray);
		if (object == null)
			return null;
		// A non-null object of another type throws ClassCastException here.
		return (MessageEvent) object;
	}

	@Override
	public byte[] convertMessageEventsToByteArray(
			List<MessageEvent> messageEvents) {
		return StreamUtility.convertObjectToByteArray(messageEvents);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MessageEvent> convertByteArrayToMessageEvents(byte[] message) {
		Object object = StreamUtility.convertByteArrayToObject(message);
		if (object == null)
			return null;
		// Unchecked like convertByteArrayToLocalMessages: wrong element types show up only when
		// used.
		return (List<MessageEvent>) object;
	}

	/**
	 * Applies one flag change to a message found by UID, returning false for a null event, missing
	 * folder or message, or any exception.
	 */
	@Override
	public boolean syncMessageEventToServer(MessageEvent messageEvent)
			throws MessagingException {
		if (messageEvent == null)
			return false;
		FolderFacade folderFacade = new FolderFacadeImpl();
		Folder folder = folderFacade.getFolderByFullName(messageEvent
				.getFolderFullName());
		if (folder == null)
			return false;
		try {
			// Write access is needed to set the flag; a folder already open keeps its mode.
			if (!folder.isOpen())
				folder.open(Folder.READ_WRITE);
			IMAPFolder imapFolder = (IMAPFolder) folder;
			Message message = imapFolder.getMessageByUID(messageEvent.getUid());
			if (message == null)
				return false;
			// Sets the flag given by getRealFlag to getFlagValue.
			message.setFlag(messageEvent.getRealFlag(), messageEvent
					.getFlagValue());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// close(true) expunges, so an event that sets DELETED removes the message from the
			// folder here.
			if (folder != null && folder.isOpen())
				folder.close(true);
		}
		return true;
	}
	
	/**
	 * Unlike forwardMessage, this uses the account's SMTP session and leaves the system properties
	 * alone. If the subject cannot be encoded, the message goes without one.
	 */
	@Override
	public Message forwardMessageBySmtpSession(Message messageToForward, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<Attachment> attachments) throws MessagingException {
		// The message belongs to the account's own SMTP session, so the smtp system properties
		// used by forwardMessage are not needed.
		Message mimeMessage = new MimeMessage(MailAccountManager.getAccount()
				.getSmtpSession());

		try {
			//Subject
			mimeMessage.setSubject(MimeUtility.encodeText("Fwd3: "+messageToForward.getSubject(), "UTF-8", null));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		} 


		// sender
		((MimeMessage) mimeMessage).setSender(new InternetAddress(
				MailAccountManager.getAccount().getId()));
		mimeMessage.setFrom(new InternetAddress(MailAccountManager.getAccount()
				.getId()));
		// The subject, sender and recipients are set before the body; an empty recipient map
		// leaves the message without recipients.
		addRecipients(recipients, mimeMessage);
		
		//Body
		// Create a multi-part to combine the parts
		Multipart multipart = new MimeMultipart();
		// Fill it in.
		
		// 正文
		BodyPart p1 = new MimeBodyPart();
		p1.setText(content + "\n\n");
		multipart.addBodyPart(p1);
		// Create a new part for the original part.
		
		// 点明是原始邮件
		BodyPart p2 = new MimeBodyPart();
		p2.setText("Original message:\n\n");
		multipart.addBodyPart(p2);

		// 附件
		BodyPart p3 = new MimeBodyPart();
		// Carries the original message's body content, not its headers, as the third part.
		p3.setDataHandler(messageToForward.getDataHandler());
		multipart.addBodyPart(p3);

		// 附加文件
		appendAttachments(attachments, multipart);
		((MimeMessage) mimeMessage).setContent(multipart, "text/plain"
				+ ";" + "charset=UTF-8");
		
		// Set header
		mimeMessage.addHeader("X-hiBox-Mobile", "Yes");
		
		// Send the message
		Transport transport = MailAccountManager.getAccount().getSmtpSession()
				.getTransport("smtp");
		// Connects with the account's own SMTP host, port, id and password, like the other send
		// methods.
		transport.connect(MailAccountManager.getAccount().getSmtpMailServer()
				.getHost(), MailAccountManager.getAccount().getSmtpMailServer()
				.getPort(), MailAccountManager.getAccount().getId(),
				MailAccountManager.getAccount().getPassword());
		// Must precede sendMessage, since Transport.sendMessage does not call saveChanges.
		mimeMessage.saveChanges();
		transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
		transport.close();
		return mimeMessage;
	}

	/**
	 * Same as forwardMessageBySmtpSession, except the subject is set without encoding.
	 */
	@Override
	public Message replyMessageBySmtpSession(Message messageToReply, String content,
			Map<Message.RecipientType, Address[]> recipients,
			List<Attachment> attachments) throws MessagingException {
		// Builds the reply in the account's SMTP session, with parts in the same order as
		// forwardMessageBySmtpSession.
		Message mimeMessage = new MimeMessage(MailAccountManager.getAccount()
				.getSmtpSession());
		// MimeMessage.setSubject(String) encodes a non-ASCII subject with the platform default
		// charset instead of UTF-8.
		mimeMessage.setSubject("Re3: " + messageToReply.getSubject());
		// sender
		((MimeMessage) mimeMessage).setSender(new InternetAddress(
				MailAccountManager.getAccount().getId()));
		mimeMessage.setFrom(new InternetAddress(MailAccountManager.getAccount()
				.getId()));
		addRecipients(recipients, mimeMessage);

		// Create a multi-part to combine the parts
		Multipart multipart = new MimeMultipart();
		// Fill it in.
		
		// 正文
		BodyPart p1 = new MimeBodyPart();
		p1.setText(content + "\n\n");
		multipart.addBodyPart(p1);
		// Create a new part for the original part.
		
		// 点明是原始邮件
		BodyPart p2 = new MimeBodyPart();
		p2.setText("Original message:\n\n");
		multipart.addBodyPart(p2);

		// 附件
		BodyPart p3 = new MimeBodyPart();
		// Carries the original message's body content, not its headers, as the third part.
		p3.setDataHandler(messageToReply.getDataHandler());
		multipart.addBodyPart(p3);

		// 附加文件
		appendAttachments(attachments, multipart);
		((MimeMessage) mimeMessage).setContent(multipart, "text/plain"
				+ ";" + "charset=UTF-8");
		
		// Set header
		mimeMessage.addHeader("X-hiBox-Mobile", "Yes");
		
		// Send the message
		Transport transport = MailAccountManager.getAccount().getSmtpSession()
				.getTransport("smtp");
		transport.connect(MailAccountManager.getAccount().getSmtpMailServer()
				.getHost(), MailAccountManager.getAccount().getSmtpMailServer()
				.getPort(), MailAccountManager.getAccount().getId(),
				MailAccountManager.getAccount().getPassword());
		// Must precede sendMessage, since Transport.sendMessage does not call saveChanges.
		mimeMessage.saveChanges();
		transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
		transport.close();
		return mimeMessage;
	}

	/**
	 * Plain holder that pairs a Part with a nesting level, an attachment flag and a type string;
	 * it has no methods of its own.
	 */
	class MyPart {
		int level;
		Part part;
		boolean isAttachment;
		String type;
	}
}
