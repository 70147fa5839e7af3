/*
 * Decodes the binary payloads of server response packets carried in SakIMBean into login results,
 * status codes, JSON-style result strings and SakMsgBean messages. Each method reads sb.getData()
 * at fixed byte offsets, converts 8-byte fields to longs through NumAByteArray, and formats
 * nonzero timestamps with DateFormat, using the current time when a timestamp is zero. responseUrl
 * stores the server address, ports, key and code in the shared limitImRev. Type 1 text in
 * getOffMsgS and getMsg is decrypted with limitImRev.true_code, so a successful responseUrl must
 * run before those methods. Failures come back as return values and console lines rather than
 * thrown exceptions.
 */
package com.ralrenia.sak.socket;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.util.AES;
import com.ralrenia.sak.util.DateFormat;
import com.ralrenia.util.NumAByteArray;

import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

/**
 * <p>
 * 消息解析和处理类，对服务器推送回来的数据包进行解析，并包装成对应的结果数据
 */
public class SakIMSAX
{

    /**
     * Shared connection state. responseUrl writes true_ip, true_port, true_port_udp, true_key and
     * true_code here, and the message parsers read true_code as the decryption key for type 1
     * text.
     */
    public LimitIMRev limitImRev;

    /**
     * 构造函数，初始化实例
     * 
     * @param limitImRev
     *            用于保存登录后得到的服务器地址、端口、key和code的实例
     */
    public SakIMSAX(LimitIMRev limitImRev)
    {
        super();
        // The instance is held, not copied, so values written by responseUrl are visible to every
        // other holder of the same LimitIMRev.
        this.limitImRev = limitImRev;
        System.out.println(" ----- sakIMSAX init ok ----- ");
    }

    /**
     * <p>
     * 主要用于响应用户的登录请求，将服务器推送的用户数据进行二次解析，并把服务器地址、端口、key和code保存到limitImRev中 <br>
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean，包含执行结果状态，服务器地址，key，code等信息
     * @param isShow
     *            是否打印解析得到的连接信息
     * @return 四个元素的数组，第一个表示服务调用的结果 0失败 1成功 2已在其他终端登录<br>
     *         第二个成功时是服务器地址，失败时是信息描述<br>
     *         第三个是key，失败时为"null"<br>
     *         第四个是code，失败时为"null"
     */
    public String[] responseUrl(SakIMBean sb, boolean isShow)
    {
        // These defaults describe the empty-packet case. Only the success branch replaces all
        // four; the error branches change just res, plus isOk for status 4.
        String isOk = "0";
        String res = "服务器返回值空";
        String res2 = "null";
        String res3 = "null";

        // 1:登录认证信息失败
        // 2:权限验证失败
        // 3:不存在的用户
        // 4:已在其他终端登录
        // 5:已冻结
        // 6:不能登录的用户类型
        // 126:错误包结构
        // 成功时: url长度(1) 服务器url(String) key(String) 32 code(String) 剩余

        if (sb == null || sb.getData() == null || sb.getData().length <= 1)
        {
            // 服务器返回值异常
            res = "服务器返回值空";
        }
        else
        {
            // Byte 0 is the status, and packets of one byte or less never reach this point. Any
            // status other than 1 to 6 and 126, including 0, is taken as success and parsed as a
            // payload.
            if (sb.getData()[0] == 1)
            {
                res = "登录失败";
            }
            else if (sb.getData()[0] == 2)
            {
                res = "权限验证失败";
            }
            else if (sb.getData()[0] == 3)
            {
                res = "用户不存在";
            }
            else if (sb.getData()[0] == 4)
            {
                // Status 4 is the only failure with its own result code "2", so callers can tell a
                // login on another terminal apart from the other failures.
                isOk = "2";
                res = "已在其他终端登录";
            }
            else if (sb.getData()[0] == 5)
            {
                res = "用户被冻结";
            }
            else if (sb.getData()[0] == 6)
            {
                res = "不能登录的用户类型";
            }
            else if (sb.getData()[0] == 126)
            {
                res = "错误包结构";
            }
            else
            {
                try
                {
                    byte[] data = sb.getData();

                    // In the success layout, byte 1 holds the URL length, followed by the URL, a
                    // 32-byte key, and the code filling the rest. The length is a signed byte, so
                    // a value above 127 is negative and the array allocation below throws into the
                    // catch.
                    final byte urlLengthb = data[1];

                    byte[] urlb = new byte[urlLengthb];
                    byte[] keyb = new byte[32];
                    // 34 counts the status byte, the length byte and the 32 key bytes. For
                    // example, 60-byte data with URL length 20 puts the URL at 2..21, the key at
                    // 22..53 and a 6-byte code at 54..59.
                    byte[] codeb = new byte[data.length - urlLengthb - 34];

                    System.arraycopy(data, 2, urlb, 0, urlLengthb);
                    System.arraycopy(data, 2 + urlLengthb, keyb, 0, 32);
                    System.arraycopy(data, 2 + urlLengthb + 32, codeb, 0,
                            data.length - urlLengthb - 34);

                    // Each part is decoded as UTF-8 on its own, and the key is kept as the string
                    // form of its 32 bytes.
                    String url = new String(urlb, "UTF-8");
                    String key = new String(keyb, "UTF-8");
                    String code = new String(codeb, "UTF-8");

                    isOk = "1";
                    res = url;
                    res2 = key;
                    res3 = code;

                    // The URL must read host:tcpPort:udpPort. A missing part or a non-numeric port
                    // throws after some fields may already be assigned, which is why the catch
                    // resets all five.
                    limitImRev.true_ip = url.split(":")[0];
                    limitImRev.true_port = Integer.parseInt(url.split(":")[1]);
                    limitImRev.true_port_udp = Integer.parseInt(url.split(":")[2]);
                    limitImRev.true_key = key;
                    limitImRev.true_code = code;

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    isOk = "0";
                    res = "返回值解析错误";
                    res2 = "null";
                    res3 = "null";

                    // Clearing every shared field, not only those set before the throw, leaves
                    // limitImRev empty rather than mixing values from this packet with earlier
                    // ones.
                    limitImRev.true_ip = "";
                    limitImRev.true_port = 0;
                    limitImRev.true_port_udp = 0;
                    limitImRev.true_key = "";
                    limitImRev.true_code = "";
                }

                // Printing happens only for packets that reached payload parsing. The key and code
                // are masked, and they show as empty when parsing failed.
                if (isShow)
                {
                    System.out.println("True IP: " + limitImRev.true_ip);
                    System.out.println("True Port: " + limitImRev.true_port);
                    System.out.println("True UDP Port: " + limitImRev.true_port_udp);
                    // key和code不以明文输出
                    System.out.println("True Key: "
                            + (limitImRev.true_key == null || limitImRev.true_key.isEmpty() ? "" : "******"));
                    System.out.println("True Code: "
                            + (limitImRev.true_code == null || limitImRev.true_code.isEmpty() ? "" : "******"));
                }
            }
        }

        // Only failures are logged, each with a timestamp; success prints nothing unless isShow
        // was set.
        if (isOk.equals("0") || isOk.equals("2"))
        {
            System.out.println(res + " ----- " + DateFormat.getDate());
        }

        return new String[]
        { isOk, res, res2, res3 };
    }

    /**
     * <p>
     * 主要用于响应图片发送用户的请求，将服务器推送的结果数据进行处理
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean，包含消息编号，返回类型与发送时间
     * @return 一个Json样式的字符串，语义如下:<br>
     *         success 表示服务调用的结果是否成功<br>
     *         msg 表示服务调用的信息描述<br>
     *         index 客户端发送消息时给的标签编号，可以用于判断消息是否发送成功<br>
     *         mid 消息的唯一附加编号<br>
     *         time 此消息的发送时间，没有时为当前时间
     */
    public String responseImage(SakIMBean sb, boolean isShow)
    {
        // A null bean, or any payload other than exactly 17 bytes, keeps these defaults, which
        // gives success false, mid 0 and the current time.
        boolean isOk = false;
        String res = "服务器返回异常";
        long midl = 0;
        long timel = 0;

        // 1:发送失败
        // 2:权限验证失败
        // 3:不能识别的用户
        // 126:错误包结构

        if (sb == null || sb.getData() == null || sb.getData().length != 17)
        {
            // 服务器返回值异常
            res = "服务器返回异常";
        }
        else
        {
            byte[] data = sb.getData();

            // The layout is: bytes 0..7 hold the message id, byte 8 the result type, and bytes
            // 9..16 the send timestamp.
            byte[] mid = new byte[8];// 本次信息附加编码(每个人唯一) 8
            byte type = data[8];// 返回类型 1
            byte[] time = new byte[8];// 此消息的发送时间戳 8

            System.arraycopy(data, 0, mid, 0, 8);
            System.arraycopy(data, 9, time, 0, 8);

            // The timestamp long is later passed to setTimeInMillis, so it is read as epoch
            // milliseconds.
            midl = NumAByteArray.byteToLong(mid);
            timel = NumAByteArray.byteToLong(time);

            // Types 1, 2, 3 and 126 are failures; every other type value, including 0, counts as
            // sent.
            if (type == 1)
            {
                res = "发送失败";
            }
            else if (type == 2)
            {
                res = "权限验证失败";
            }
            else if (type == 3)
            {
                res = "不能识别的用户";
            }
            else if (type == 126)
            {
                res = "错误包结构";
            }
            else
            {
                isOk = true;
                res = "发送成功";
            }

        }

        // A zero timestamp, whether from a rejected packet or from the server, is replaced by the
        // time of parsing.
        String timenow = DateFormat.getDate();
        if (timel != 0)
        {
            GregorianCalendar d = new GregorianCalendar();
            d.setTimeInMillis(timel);
            timenow = DateFormat.getDate(d);
        }

        // The result is assembled by hand in JSON form, with index falling back to 0 when the bean
        // is null.
        return "{\"success\":" + isOk + ",\"msg\":\"" + res + "\"" + ",\"index\":\"" + (sb == null ? 0 : sb.getIndex()) + "\",\"mid\":\"" + midl
                + "\",\"time\":\"" + timenow + "\"}";
    }

    /**
     * <p>
     * 主要用于解析服务器的权限验证响应
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean，包含执行结果状态
     * @return 0成功建立连接，1系统错误或返回数据错误，2权限验证失败，126错误包结构
     */
    public byte responseAccess(SakIMBean sb)
    {
        String ress = "";
        // The result starts at 1, so a payload that is not exactly one byte long is reported as an
        // error.
        byte res = 1;

        byte[] data = sb.getData();

        if (data.length == 1)
        {
            // The status byte is returned as received. Values outside 0, 1, 2 and 126 pass through
            // unchanged and are logged with an empty description.
            res = data[0];

            // 0:成功建立连接
            // 1:系统错误
            // 2:权限验证失败
            // 126:错误包结构

            if (res == 0)
            {
                ress = "成功建立连接";
            }
            else if (res == 1)
            {
                ress = "系统错误";
            }
            else if (res == 2)
            {
                ress = "权限验证失败";
            }
            else if (res == 126)
            {
                ress = "错误包结构";
            }
        }
        else
        {
            ress = "返回数据错误";
        }

        // Every nonzero result is logged with its description and the current time.
        if (res != 0)
        {
            System.out.println(ress + " ----- " + DateFormat.getDate());
        }

        return res;
    }

    /**
     * <p>
     * 主要用于解析心跳的服务器响应，连接异常时需要重新登录。
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean，包含执行结果状态
     * @return 0成功，1连接异常或返回数据错误，126错误包结构
     */
    public byte responseAlive(SakIMBean sb)
    {
        String ress = "";
        // As in responseAccess, a payload that is not a single byte yields 1, the same code the
        // server uses to ask for a new login.
        byte res = 1;

        byte[] data = sb.getData();

        if (data.length == 1)
        {
            // Unlisted nonzero status bytes are returned unchanged and logged with an empty
            // description.
            res = data[0];

            // 0:成功建立连接
            // 1:连接异常请重新登录
            // 126:错误包结构

            if (res == 0)
            {
                ress = "成功建立连接";
            }
            else if (res == 1)
            {
                ress = "连接异常请重新登录";
            }
            else if (res == 126)
            {
                ress = "错误包结构";
            }
        }
        else
        {
            ress = "返回数据错误";
        }

        if (res != 0)
        {
            System.out.println(ress + " ----- " + DateFormat.getDate());
        }

        return res;
    }

    /**
     * <p>
     * 主要用于对消息发送的服务器返回值做处理，从中获取有用的主要数据。<br>
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean，包含消息唯一编号、返回类型、发送时间等信息。
     * @return 一个Json样式的字符串，语义如下:<br>
     *         success 表示服务调用的结果是否成功<br>
     *         msg 表示服务调用的信息描述<br>
     *         index 客户端发送消息时给的标签编号，可以用于判断消息是否发送<br>
     *         mid 消息的唯一附加编号<br>
     *         time 此消息的发送时间，没有时为当前时间
     */
    public String responseSendMsg(SakIMBean sb)
    {
        boolean isOk = false;
        String res = "";
        long midl = 0;
        long timel = 0;

        // This check only requires at least 17 bytes, so bytes after offset 16 are ignored. A
        // shorter payload gives success false, mid 0 and the current time.
        if (sb.getData().length < 17)
        {
            res = "服务器返回值不正常";
        }
        else
        {

            byte[] data = sb.getData();

            byte[] mid = new byte[8];// 本次信息附加编码(每个人唯一) 8
            // The layout matches responseImage: an 8-byte id, one type byte, then an 8-byte
            // timestamp.
            byte type = data[8];// 返回类型 1
            byte[] time = new byte[8];// 此消息的发送时间戳 8

            System.arraycopy(data, 0, mid, 0, 8);
            System.arraycopy(data, 9, time, 0, 8);

            midl = NumAByteArray.byteToLong(mid);
            timel = NumAByteArray.byteToLong(time);

            // 1:发送失败
            // 2:权限验证失败
            // 3:不能识别的用户
            // 49:[订阅/退订]用户不能被订阅
            // 50:[订阅/退订]订购关系已存在
            // 126:错误包结构

            if (type == 1)
            {
                res = "发送失败";
            }
            else if (type == 2)
            {
                res = "权限验证失败";
            }
            else if (type == 3)
            {
                res = "不能识别的用户";
            }
            else if (type == 49)
            {
                res = "[订阅/退订]用户不能被订阅";
            }
            else if (type == 50)
            {
                res = "[订阅/退订]订购关系已存在";
            }
            else if (type == 126)
            {
                res = "错误包结构";
            }
            else
            {
                // Types 1, 2, 3, 49, 50 and 126 are failures; any other value is treated as
                // success.
                isOk = true;
                res = "发送成功";
            }

        }

        String timenow = DateFormat.getDate();
        if (timel != 0)
        {
            GregorianCalendar d = new GregorianCalendar();
            d.setTimeInMillis(timel);
            timenow = DateFormat.getDate(d);
        }

        return "{\"success\":" + isOk + ",\"msg\":\"" + res + "\"" + ",\"index\":\"" + sb.getIndex() + "\",\"mid\":\"" + midl
                + "\",\"time\":\"" + timenow + "\"}";
    }

    /**
     * <p>
     * 主要用于响应单人的离线消息处理，并自动转换成消息内容的集合数组。
     * 
     * @param sb
     *            服务器推送回来的数据包bean
     * @return 返回离线消息集合，数据不正确时返回null。
     */
    public SakMsgBean[] getOffMsgS(SakIMBean sb)
    {
        SakMsgBean[] smbs;

        // Packets under 24 bytes are rejected before parsing and give null.
        if (sb.getData().length < 24)
        {
            smbs = null;
        }
        else
        {

            try
            {

                byte[] data = sb.getData();

                byte[] id = new byte[8];
                System.arraycopy(data, 0, id, 0, 8);
                // The 8-byte id at the start is used as the sender of every message in the batch.
                long idl = NumAByteArray.byteToLong(id);
                // The count is one signed byte, so at most 127 messages fit. A negative count
                // makes the array allocation throw, and the method then returns null.
                int msgcount = data[8];

                smbs = new SakMsgBean[msgcount];

                // Each record holds an 8-byte id, a 1-byte type, an 8-byte timestamp, a 4-byte
                // content length and the content, so it spans 21 + length bytes.
                int dataIndex = 9;

                for (int i = 0; i < msgcount; i++)
                {
                    SakMsgBean smb = new SakMsgBean();

                    byte[] mid = new byte[8];
                    System.arraycopy(data, dataIndex, mid, 0, 8);
                    long midl = NumAByteArray.byteToLong(mid);

                    byte type = data[dataIndex + 8];// 返回类型 1

                    byte[] time = new byte[8];// 此消息的发送时间戳 8
                    System.arraycopy(data, dataIndex + 9, time, 0, 8);
                    long timesl = NumAByteArray.byteToLong(time);

                    byte[] lengthb = new byte[4];
                    System.arraycopy(data, dataIndex + 17, lengthb, 0, 4);
                    int length = NumAByteArray.byteToInt(lengthb);

                    byte[] content = new byte[length];
                    System.arraycopy(data, dataIndex + 21, content, 0, length);

                    // For example, with the first record at 9 and a content length of 5, the
                    // content sits at 30..34 and the next record starts at 35. A length that runs
                    // past the end makes arraycopy throw, and the whole batch becomes null,
                    // including messages already parsed.
                    dataIndex = dataIndex + 21 + length;

                    String times = DateFormat.getDate();
                    if (timesl != 0)
                    {
                        GregorianCalendar d = new GregorianCalendar();
                        d.setTimeInMillis(timesl);
                        times = DateFormat.getDate(d);
                    }

                    String text = "";
                    byte[] img;

                    smb.setIndex(sb.getIndex());
                    smb.setMid(midl);
                    smb.setFrom(idl);
                    // The recipient is set to 0 here rather than read from the packet, and the
                    // message is marked offline.
                    smb.setTo(0);
                    smb.setType(type);
                    smb.setTime(times);
                    smb.setOff(true);

                    if (type == 1)
                    {
                        // 文字消息，内容需要解密

                        if (content.length != 0)
                        {
                            try
                            {
                                // Type 1 content is the UTF-8 string of a ciphertext, decrypted
                                // with the code saved by responseUrl. A failure here gives the
                                // fallback text instead of aborting the batch.
                                text = new String(AES.decrypt(new String(content,
                                        "utf-8"), limitImRev.true_code), "utf-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                text = "内容解析不正确";
                            }
                        }

                        smb.setText(text);
                    }
                    else if (type == 2)
                    {
                        // 音频消息

                        text = "说了一段语音";
                        // Voice messages keep the raw content bytes in img with a fixed caption,
                        // and empty content leaves img null.
                        img = null;

                        if (content.length != 0)
                        {
                            img = content;
                        }

                        smb.setText(text);
                        smb.setImg(img);
                    }
                    else if (type == 3)
                    {
                        // Types 3 to 6 are read as plain UTF-8 text, while any other type leaves
                        // the text unset.
                        if (content.length != 0)
                        {
                            try
                            {
                                text = new String(content, "utf-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                text = "内容解析不正确";
                            }
                        }

                        smb.setText(text);
                    }
                    else if (type == 4)
                    {
                        if (content.length != 0)
                        {
                            try
                            {
                                text = new String(content, "utf-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                text = "内容解析不正确";
                            }
                        }

                        smb.setText(text);
                    }
                    else if (type == 5)
                    {
                        if (content.length != 0)
                        {
                            try
                            {
                                text = new String(content, "utf-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                text = "内容解析不正确";
                            }
                        }

                        smb.setText(text);
                    }
                    else if (type == 6)
                    {
                        if (content.length != 0)
                        {
                            try
                            {
                                text = new String(content, "utf-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                text = "内容解析不正确";
                            }
                        }

                        smb.setText(text);
                    }

                    smbs[i] = smb;

                }

            }
            catch (Exception e)
            {
                // Any parsing error discards all messages and returns null.
                smbs = null;
            }
        }

        return smbs;
    }

    /**
     * <p>
     * 主要用于解析服务器推送的一条一对一消息。
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean
     * @return 返回一个SakMsgBean消息bean，数据不正确时Text中为错误描述。
     */
    public SakMsgBean getMsg(SakIMBean sb)
    {
        SakMsgBean smb = new SakMsgBean();

        if (sb.getData().length < 24)
        {
            smb.setText("服务器返回值不正常");
        }
        else
        {
            try
            {

                byte[] data = sb.getData();

                byte[] id = new byte[8];// 发来消息的用户 8
                byte[] mid = new byte[8];// 本次信息附加编码(每个人唯一) 8
                // The layout is: sender id at 0..7, message id at 8..15, type at 16, timestamp at
                // 17..24, and content from 25 to the end. The header therefore needs at least 25
                // bytes, and fewer bytes end in one of the two error texts.
                byte type = data[16];// 返回类型 1
                byte[] time = new byte[8];// 此消息的发送时间戳 8
                byte[] content = new byte[data.length - 25];// 附加的消息内容 剩余

                System.arraycopy(data, 0, id, 0, 8);
                System.arraycopy(data, 8, mid, 0, 8);
                System.arraycopy(data, 17, time, 0, 8);
                System.arraycopy(data, 25, content, 0, data.length - 25);

                long idl = NumAByteArray.byteToLong(id);
                long midl = NumAByteArray.byteToLong(mid);
                long timesl = NumAByteArray.byteToLong(time);

                String times = DateFormat.getDate();
                if (timesl != 0)
                {
                    GregorianCalendar d = new GregorianCalendar();
                    d.setTimeInMillis(timesl);
                    times = DateFormat.getDate(d);
                }

                String text = "";
                byte[] img;

                int index = sb.getIndex();

                smb.setIndex(index);
                smb.setMid(midl);
                smb.setFrom(idl);
                smb.setTo(0);
                smb.setType(type);
                smb.setTime(times);
                // Unlike getOffMsgS, the message is marked as not offline, and the recipient is
                // again 0.
                smb.setOff(false);

                // Content decoding follows the same type rules as getOffMsgS: type 1 is decrypted
                // with limitImRev.true_code, type 2 is kept as raw bytes, types 3 to 6 are read as
                // UTF-8, and other types leave the text unset.
                if (type == 1)
                {
                    // 文字消息，内容需要解密

                    if (content.length != 0)
                    {
                        try
                        {
                            text = new String(AES.decrypt(new String(content, "utf-8"),
                                    limitImRev.true_code), "utf-8");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            text = "内容解析不正确";
                        }
                    }

                    smb.setText(text);
                }
                else if (type == 2)
                {
                    // 音频消息

                    text = "说了一段语音";
                    img = null;

                    if (content.length != 0)
                    {
                        img = content;
                    }

                    smb.setText(text);
                    smb.setImg(img);
                }
                else if (type == 3)
                {
                    if (content.length != 0)
                    {
                        try
                        {
                            text = new String(content, "utf-8");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            text = "内容解析不正确";
                        }
                    }

                    smb.setText(text);
                }
                else if (type == 4)
                {
                    if (content.length != 0)
                    {
                        try
                        {
                            text = new String(content, "utf-8");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            text = "内容解析不正确";
                        }
                    }

                    smb.setText(text);
                }
                else if (type == 5)
                {
                    if (content.length != 0)
                    {
                        try
                        {
                            text = new String(content, "utf-8");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            text = "内容解析不正确";
                        }
                    }

                    smb.setText(text);
                }
                else if (type == 6)
                {
                    if (content.length != 0)
                    {
                        try
                        {
                            text = new String(content, "utf-8");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            text = "内容解析不正确";
                        }
                    }
                    smb.setText(text);
                }

            }
            catch (Exception e)
            {
                // Errors are reported through the text, so the caller always receives a bean and
                // never null.
                smb.setText("一对一消息协议错误");
            }
        }

        return smb;
    }

    /**
     * <p>
     * 主要用于对单人的消息的服务器响应数据做处理，从中获取有用的主要数据。<br>
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean
     * @return 返回一个SakMsgBean消息bean，数据不正确时Text中为错误描述。
     */
    public SakMsgBean getMsgS(SakIMBean sb)
    {
        SakMsgBean smb = new SakMsgBean();

        if (sb.getData().length < 23)
        {
            smb.setText("服务器返回值不正常");
        }
        else
        {
            try
            {
                byte[] data = sb.getData();

                byte[] uid = new byte[8];// 发来消息的用户 8
                byte[] mid = new byte[8];// 本次信息附加编码(每个人唯一) 8
                byte[] time = new byte[8];// 此消息的发送时间戳 8
                // This layout has no type byte: sender at 0..7, message id at 8..15, timestamp at
                // 16..23, and content from 24 on, read as plain UTF-8 without decryption.
                byte[] content = new byte[data.length - 24];// 附加的文字消息内容(如：开心) 剩余

                System.arraycopy(data, 0, uid, 0, 8);
                System.arraycopy(data, 8, mid, 0, 8);
                System.arraycopy(data, 16, time, 0, 8);
                System.arraycopy(data, 24, content, 0, data.length - 24);

                long uidl = NumAByteArray.byteToLong(uid);
                long midl = NumAByteArray.byteToLong(mid);
                long timesl = NumAByteArray.byteToLong(time);

                String times = DateFormat.getDate();
                if (timesl != 0)
                {
                    GregorianCalendar d = new GregorianCalendar();
                    d.setTimeInMillis(timesl);
                    times = DateFormat.getDate(d);
                }

                String text = "";

                if (content.length != 0)
                {
                    try
                    {
                        text = new String(content, "utf-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {

                        e.printStackTrace();
                        text = "内容解析不正确";
                    }
                }

                // No type is set on this bean, and it is marked as not offline.
                smb.setIndex(sb.getIndex());
                smb.setMid(midl);
                smb.setFrom(uidl);
                smb.setTo(0);
                smb.setTime(times);
                smb.setOff(false);
                smb.setText(text);

            }
            catch (Exception e)
            {
                smb.setText("一对一消息协议错误");
            }
        }

        return smb;
    }

    /**
     * <p>
     * 主要用于解析服务器返回的多条离线消息。
     * <p>
     * 
     * @param sb
     *            服务器响应并推送回来的消息数据
     * @return 返回消息集合，数据不正确时返回null。
     */
    public SakMsgBean[] getMsgSS(SakIMBean sb)
    {
        SakMsgBean[] smbs;

        // Packets under 23 bytes give null.
        if (sb.getData().length < 23)
        {
            smbs = null;
        }
        else
        {
            try
            {
                byte[] data = sb.getData();

                byte[] uid = new byte[8];
                System.arraycopy(data, 0, uid, 0, 8);
                long uidl = NumAByteArray.byteToLong(uid);

                // The count is a signed byte, so a negative value makes the allocation throw and
                // the catch returns null.
                int msgcount = data[8];// 返回消息条数 1
                smbs = new SakMsgBean[msgcount];

                // Records here carry no type byte: an 8-byte id, an 8-byte timestamp, a 4-byte
                // length and the content, so each spans 20 + length bytes. For example, a first
                // length of 3 puts the content at 29..31 and the next record at 32.
                int dataIndex = 9;

                for (int i = 0; i < msgcount; i++)
                {
                    SakMsgBean smb = new SakMsgBean();

                    byte[] mid = new byte[8];
                    System.arraycopy(data, dataIndex, mid, 0, 8);
                    long midl = NumAByteArray.byteToLong(mid);

                    byte[] time = new byte[8];// 此消息的发送时间戳 8
                    System.arraycopy(data, dataIndex + 8, time, 0, 8);
                    long timesl = NumAByteArray.byteToLong(time);

                    byte[] lengthb = new byte[4];
                    System.arraycopy(data, dataIndex + 16, lengthb, 0, 4);
                    int length = NumAByteArray.byteToInt(lengthb);

                    byte[] content = new byte[length];
                    System.arraycopy(data, dataIndex + 20, content, 0, length);

                    dataIndex = dataIndex + 20 + length;

                    String times = DateFormat.getDate();
                    if (timesl != 0)
                    {
                        GregorianCalendar d = new GregorianCalendar();
                        d.setTimeInMillis(timesl);
                        times = DateFormat.getDate(d);
                    }

                    String text = "";

                    if (content.length != 0)
                    {
                        try
                        {
                            text = new String(content, "utf-8");
                        }
                        catch (UnsupportedEncodingException e)
                        {

                            e.printStackTrace();
                            text = "内容解析不正确";
                        }
                    }

                    smb.setIndex(sb.getIndex());
                    smb.setMid(midl);
                    smb.setFrom(uidl);
                    smb.setTo(0);
                    smb.setTime(times);
                    smb.setOff(true);
                    // The text is plain UTF-8, and every message shares the header sender id and
                    // is marked offline.
                    smb.setText(text);

                    smbs[i] = smb;
                }

            }
            catch (Exception e)
            {
                // One malformed record discards the whole batch.
                smbs = null;
            }
        }

        return smbs;
    }

    /**
     * <p>
     * 主要用于解析服务器推送的通知
     * <p>
     * 
     * @param sb
     *            服务器推送回来的数据包bean
     * @return 两个元素的数组，数据长度不正确时返回null
     */
    public int[] getNotice(SakIMBean sb)
    {
        String ress = "";
        int[] res = null;

        byte[] data = sb.getData();

        // Only a two-byte payload is accepted; anything else returns null.
        if (data.length != 2)
        {
            ress = "返回数据错误";
        }
        else
        {
            res = new int[2];
            // Both bytes are widened as signed values, so a byte above 127 arrives negative; for
            // example, 200 becomes -56.
            res[0] = data[0];
            res[1] = data[1];

            // 0:被踢出

            if (data[0] == 0)
            {
                // A first byte of 0 marks a kick-out notice. Its description is not printed,
                // because the log line below runs only when res is null.
                ress = "踢出通知";
            }
        }

        if (res == null)
        {
            System.out.println(ress + " ----- " + DateFormat.getDate());
        }

        return res;
    }
}
