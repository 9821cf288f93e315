/*
 * Polls each user's new-mail folder under a configured root, copies recent unprocessed mail files
 * to a temporary folder and reads their From and Subject headers. For each user with new mail, it
 * builds one XML notice and sends it over a socket, with a binary length frame. Settings are
 * loaded from notify.properties, and the domain and user folder lists are built once, in the
 * constructor. After that, mailNotify can be called repeatedly, and main calls it in a loop with a
 * sleep between rounds. Each file that is examined is renamed with an R prefix, so the name filter
 * skips it in later rounds.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mime4j.codec.DecoderUtil;

public class NotifyMail
{
	private String rootDir;// 邮件所在根目录
	private String temp;
	/**
	 * Last folder of each user path, appended after Maildir; it is set from the properties before
	 * initUserDirs uses it.
	 */
	private String newDir;

	public void setNewDir(String newDir) {
		this.newDir = newDir;
	}

	// 通知目录(相对于temp)
	private String notify = "notify";
	// 域目录列表
	private ArrayList<String> domains = new ArrayList<String>();
	// 用户目录列表
	private ArrayList<String> userDirs = new ArrayList<String>();
	// 新邮件摘要
	private String mailbrief;
	private String version;
	private String server;
	private String type;
	private String ldServer;
	private int ldPort;
	/**
	 * Sent as the first 4 bytes of each frame, least significant byte first.
	 */
	private int header;
	/**
	 * Charset name used to encode the XML before it is framed.
	 */
	private String format;// 包头解析标准
	private long seperate;// 超过这个时间的邮件将被认为旧邮件,忽略
	private long waittime;// 每次通知间隔毫秒数
	/**
	 * Upper bound on mails per notice: with ct=3, scanning a folder stops after the third mail is
	 * added.
	 */
	private int ct;//单封通知中包含不同邮件的数目

	public long getWaittime() {
		return waittime;
	}

	/**
	 * The order matters: init must set rootDir and newDir before the folder lists are built. Any
	 * failure is swallowed, leaving whatever lists were built so far.
	 */
	public NotifyMail()
	{
		try
		{
			init();
			initDomains();
			initUserDirs();
		}
		catch (Exception ex) {

		}
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getMailbrief() {
		return mailbrief;
	}

	public int getCt() {
		return ct;
	}

	public void setCt(int ct) {
		this.ct = ct;
	}

	public void setMailbrief(String mailbrief) {
		this.mailbrief = mailbrief;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLdServer() {
		return ldServer;
	}

	public void setLdServer(String ldServer) {
		this.ldServer = ldServer;
	}

	public int getLdPort() {
		return ldPort;
	}

	public void setLdPort(int ldPort) {
		this.ldPort = ldPort;
	}

	public int getHeader() {
		return header;
	}

	public void setHeader(int header) {
		this.header = header;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public long getSeperate() {
		return seperate;
	}

	public void setSeperate(long seperate) {
		this.seperate = seperate;
	}

	public void setWaittime(long waittime) {
		this.waittime = waittime;
	}

	// 从配置文件中读取属性
	private void init()
	{
		Properties props = new Properties();
		try
		{
			// Read from the working directory; if it is missing or a number fails to parse, the
			// setters not yet reached leave their fields null or zero.
			InputStream in = new BufferedInputStream(
					new FileInputStream("notify.properties"));
			props.load(in);
			setFormat(props.getProperty("format", "unicode"));
			setHeader(Integer.parseInt(props.getProperty("header", "32768")));

			setLdServer(props.getProperty("ldserver", "127.0.0.1"));
			setLdPort(Integer.parseInt(props.getProperty("ldport", "8778")));
			setMailbrief(props.getProperty("mailbrief", "请尽快阅读!"));
			setRootDir(props.getProperty("rootdir", "e:\\jdmail\\accounts"));
			setTemp(props.getProperty("temp", "e:\\jdmail\\temp"));
			setNewDir(props.getProperty("newdir", "new"));
			setServer(props.getProperty("server", "demo mail server"));
			setType(props.getProperty("type", "mailsvr_notify"));
			setVersion(props.getProperty("version", "1"));
			setSeperate(Long.parseLong(props.getProperty("seperate", "86400000")));
			setWaittime(Long.parseLong(props.getProperty("waittime", "600000")));
			setCt(Integer.parseInt(props.getProperty("ct", "1")));
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化所有域名目录列表
	private void initDomains()
	{
		File curDir = new File(rootDir);
		if (curDir.exists()) {
			File fs[] = curDir.listFiles();
			for (int i = 0; i < fs.length; i++)
			{
				// Only names with a dot between other characters count as domains, e.g.
				// example.com but not admin.
				if (fs[i].exists() && fs[i].isDirectory()
						&& fs[i].getName().matches(".+\\..+")) {
					domains.add(fs[i].getName());// 用户目录所在域
				}
			}// end of for
		}// end of if
	}

	// 初始化用户目录列表
	private void initUserDirs()
	{
		for (int i = 0; i < domains.size(); i++)
		{
			File curDir = new File(rootDir + File.separator + domains.get(i));
			if (curDir.exists()) {
				File fs[] = curDir.listFiles();
				for (int j = 0; j < fs.length; j++) {
					if (fs[j].exists() && fs[j].isDirectory()) {
						// E.g. root/example.com/user gives root/example.com/user/Maildir/new when
						// newDir is new; users added after construction are never picked up.
						userDirs.add(curDir.getAbsolutePath() + File.separator
								+ fs[j].getName() + File.separator + "Maildir"
								+ File.separator + newDir);// 拼接用户邮件目录
					}// end of if
				}// end of for
			}// end of if
		}// end of for
	}

	// 在每个用户目录下轮询新邮件文件,如果有新文件则阅读这些新邮件头并发送通知给邮件服务器.
	public void mailNotify() throws Exception
	{
		Socket sock = null;
		try
		{
			// One connection is shared by every user's notice in this round; if it cannot be
			// opened, the whole round is skipped.
			sock = new Socket(ldServer, ldPort);
		}
		catch (Exception e) {
			System.out.println("LDServer disconnect");
			return;
		}

		for (int i = 0; i < userDirs.size(); i++) {
			String curPath = userDirs.get(i);
			StringBuffer xml = new StringBuffer(
					"<?xml version=\"1.0\" encoding=\"gb2312\" ?><imsp><type>"
							+ type + "</type>" + "<sender>" + server
							+ "</sender>" + "<version>" + version + "</version>"
							+ "<content><subtype>newmail</subtype>"
							+ "<subcontent>");
			StringBuffer content = new StringBuffer("");
			String receiver = "";
			String tmp[] = curPath.split(Pattern.quote(File.separator));
			receiver = tmp[tmp.length - 3] + "@" + tmp[tmp.length - 4]; // 接收者

			int count = 0; // 新邮件个数计数器
			File curDir = new File(curPath);
			if (curDir.exists()) {
				File fs[] = curDir.listFiles();
				for (int j = 0; j < fs.length; j++)
				{
					long curTime = System.currentTimeMillis();
					long fileTime = fs[j].lastModified();
					// A file is kept if it was modified no more than seperate ms ago: with
					// seperate=86400000, a file 1000 ms old passes. Older files are neither read
					// nor renamed.
					if (fileTime + seperate >= curTime) // 检测是否过期文件,起点为当前时间,终点为seperate毫秒之前
					{
						String tempfile = temp + File.separator + notify + File.separator + fs[j].getName();
						// The name must start with digits_digits_ and end in a letter or digit, so
						// files already renamed with an R prefix never match again.
						if (fs[j].exists() && fs[j].isFile()
								&& fs[j].getName().matches("^\\d+_\\d+_.*[0-9a-zA-Z]$")
								&& fs[j].length() > 0) {
							// copy renames the source whether it returns 1 or 0, so a file is
							// examined at most once.
							int retCopy = copy(fs[j].getAbsolutePath(),
									tempfile); // 拷贝新邮件到临时目录
							if (retCopy != 0) {
								// A missing From or Subject stays null, and the concatenation
								// below then writes the text null.
								String header[] = parseMail(tempfile);
								count++;
								content.append("<mailinfo><mailid>"
										+ count
										+ "</mailid>"
										+ "<mailsender>"
										+ escapeXml(header[0])
										+ "</mailsender>"
										+ "<mailsubject>"
										+ escapeXml(header[1])
										+ "</mailsubject>"
										+ "<mailbrief>"
										+ mailbrief
										+ "</mailbrief>"
										+ "<mailtime>"
										+ header[2]
										+"</mailtime></mailinfo>");
								new File(tempfile).delete();
								if(count>getCt()-1)
								{
									break;
								}
							}
						}
					}
				}// end of for
			}// end of if

			// newcount and mailreceiver are placed before the mailinfo entries, though they are
			// appended after them.
			xml.append("<newcount>" + count + "</newcount><mailreceiver>"
					+ receiver + "</mailreceiver>");
			xml.append(content);
			xml.append("</subcontent></content></imsp>");
			// Users with no new mail get no message.
			if (count > 0) {
				sendMail(sock, xml.toString()); // 发送xml给邮件服务器
			}
		}// end of for
		sock.close();
	}

	// 转义XML特殊字符,null原样返回
	private static String escapeXml(String text)
	{
		// Passing null through lets the caller's string concatenation decide how a missing header
		// is shown.
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	// 解析邮件文件头,取得发件人和主题
	private String[] parseMail(String file)
	{

		String[] header = new String[3];// 0:sender;1:subject;2:date

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(file));
			// Reads the header block, which ends at the first empty line or at end of file.
			String readline = in.readLine();
			Pattern fromp = Pattern
					.compile("^From:.*?<(.*?)>", Pattern.CASE_INSENSITIVE);
			Pattern fromp2 = Pattern
					.compile("^From:\\s*(.*?)\\s*",Pattern.CASE_INSENSITIVE);
			Pattern subjp = Pattern
					.compile("^Subject:\\s*=\\?(.*?)\\?(.*?)\\?(.*?)\\?=",Pattern.CASE_INSENSITIVE);
			Pattern subjp2 = Pattern
					.compile("^Subject:\\s*(.*?)\\s*",Pattern.CASE_INSENSITIVE);


			// Each line is tested against the bracketed From form first, then the plain From, then
			// the encoded Subject, then the plain Subject.
			while (!"".equals(readline) && readline != null)// 读邮件头
			{

				Matcher f = fromp.matcher(readline);
				Matcher f2 = fromp2.matcher(readline);
				Matcher s = subjp.matcher(readline);
				Matcher s2=subjp2.matcher(readline);
				if (f.matches()) // from匹配
				{
					header[0] = f.group(1);
					readline = in.readLine();
					continue;
				}
				else if (f2.matches()) // from2拦截
				{
					// With full-line matching, the lazy group takes everything after From: except
					// surrounding whitespace, so an empty value gets the 空 marker.
					if("".equals(f2.group(1)))
					{
						header[0] = "空";
					}
					else
					{
						header[0] = f2.group(1);
					}
					readline = in.readLine();
					continue;
				}
				else if (s.matches()) // subject匹配
				{
					// Groups 1, 2 and 3 are the charset, the B or Q encoding letter and the
					// encoded text; any other letter falls through to the plain Subject check and
					// is stored raw.
					if (s.group(2).toLowerCase().equals("b")) {
						header[1] = new String(DecoderUtil.decodeB(
								s.group(3), s.group(1).toLowerCase()));
						readline = in.readLine();
						continue;
					}
					else if (s.group(2).toLowerCase().equals("q")) {
						header[1] = new String(DecoderUtil.decodeQ(
								s.group(3), s.group(1).toLowerCase()));
						readline = in.readLine();
						continue;
					}
				}
				if (s2.matches()) // subject2匹配
				{
					if("".equals(s2.group(1))){header[1] = "空";}
					else{header[1] = s2.group(1);}
					readline = in.readLine();
					continue;
				}
				readline = in.readLine();
			}

			// The time sent is when the file was parsed, not a date from the mail.
			header[2] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date());
			in.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return header;
	}

	// 通过socket发送xml给邮件服务器,返回值是邮件服务器的应答
	private int sendMail(Socket sock, String xml)
	{
		int ret = 0;
		// Terminates the payload; with a UTF-16 charset this becomes two zero bytes.
		xml += "\0";
		try
		{
			DataInputStream in = new DataInputStream(sock.getInputStream());
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			byte[] bid = new byte[4];
			// Little-endian: bid[0] holds the lowest 8 bits.
			bid[0] = (byte) (header & 0xff);
			bid[1] = (byte) ((header >> 8) & 0xff);
			bid[2] = (byte) ((header >> 16) & 0xff);
			bid[3] = (byte) ((header >> 24) & 0xff);
			out.write(bid);

			int len = xml.getBytes(format).length;
			// Drops the first two encoded bytes, which a UTF-16 encoding emits as a byte-order
			// mark. E.g. ab plus the terminator encodes to 2+6=8 bytes, so 6 is sent.
			int length = len - 2;
			byte[] blen = new byte[4];
			blen[0] = (byte) (length & 0xff);
			blen[1] = (byte) ((length >> 8) & 0xff);
			blen[2] = (byte) ((length >> 16) & 0xff);
			blen[3] = (byte) ((length >> 24) & 0xff);
			out.write(blen);

			byte[] bfir = xml.getBytes(format);
			byte[] bsen = new byte[length];
			System.arraycopy(bfir, 2, bsen, 0, length);
			out.write(bsen);

			// readInt assembles bytes big-endian, so the swap below turns the bytes 01 00 00 00
			// from 0x01000000 into 1.
			ret = in.readInt(); // 读取返回
			ret = (ret >>> 24) | (ret << 24) | ((ret << 8) & 0x00FF0000)
					| ((ret >> 8) & 0x0000FF00);// 小头整形和大头整形转换（大小头转换）
		}
		catch (IOException e) {
			System.out.println("send exception");
		}
		catch (Exception ex) {

		}
		return ret;
	}

	// 文件拷贝函数,首行以N开头的新邮件拷贝后返回1,否则返回0
	private int copy(String src, String dest) throws IOException
	{

		BufferedReader fis = null;
		BufferedWriter fos = null;

		int ret = 0;

		// The copy target lives in temp/notify, which is created on first use.
		File notifyDir = new File(getTemp() + File.separator + notify);

		if (!notifyDir.exists()) // notify目录不存在,则新建notify目录
		{
			notifyDir.mkdir();
		}
		try
		{
			fis = new BufferedReader(new FileReader(src));
			fos = new BufferedWriter(new FileWriter(dest));
			String newMail;
			newMail = fis.readLine();
			byte bLine[] = newMail.getBytes();
			// Only a first line starting with N marks new mail; that line itself is not copied,
			// and the remaining lines are written with CRLF endings.
			if(new String(bLine,0,1).equals("N"))//新邮件
			{
				String buf = "";
				while ((buf = fis.readLine()) != null) {
					fos.write(buf + "\r\n");
				}
				ret = 1;
			}
			else//旧邮件
			{
				if (fis != null)
				{
					fis.close();
				}
				if (fos != null)
				{
					fos.close();
				}
				// Non-new mail leaves no temp file, so mailNotify sees 0 and skips it.
				new File(dest).delete();
				ret = 0;
			}

		}
		catch (Exception e) {

		}
		finally
		{
			if (fis != null){
				fis.close();
			}
			if (fos != null){
				fos.close();
			}
		}

		// Rebuilds the parent path from the split pieces and prefixes the file name with R.
		String tmp[] = src.split(Pattern.quote(File.separator));// 原文件名前加R标记为已处理
		StringBuffer path = new StringBuffer("");
		for (int j = 0; j < tmp.length - 1; j++) {
			path.append(tmp[j] + File.separator);
		}
		new File(src).renameTo(new File(path.toString() + "R" + tmp[tmp.length - 1]));

		return ret;
	}

	public static void main(String[] args)
	{
		NotifyMail nm;
		try
		{
			nm = new NotifyMail();
			// Runs until an exception escapes mailNotify or sleep, which ends the program
			// silently.
			while (true)
			{
				nm.mailNotify();
				Thread.sleep(nm.getWaittime());
			}
		}
		catch (Exception e) {
		}
	}// end of main
}// end of class
