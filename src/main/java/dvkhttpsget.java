/*
 * Command-line HTTPS fetcher: main picks a mode from the argument count, either saving the
 * response body to a file or printing it as text. The file mode streams the body in 10240-byte
 * chunks and prints a running byte count about every two seconds, adding a percentage when
 * Content-Length is known. It returns the byte total, or 0 on error. The text mode returns the
 * body as one string, or null on error.
 */
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class dvkhttpsget {
    /**
     * Returns bytes written. An empty body and a caught exception both give 0, so callers cannot
     * tell them apart.
     */
    public static long dohttpsget(String httpsurl, String fnsaveto) {
        HttpsURLConnection conn = null;
        long total_size = 0;
        int readed;
        FileOutputStream  fos;
        byte[] buf = new byte[10240];
        long begintime;
        boolean is_show_progress = false;
        long tot_len = 0;

        try
        {
            begintime = System.currentTimeMillis();
            conn = (HttpsURLConnection)(new URL(httpsurl).openConnection());
            conn.setConnectTimeout(3000);//设置连接超时
            conn.setReadTimeout(3000);//设置读取超时

            // This is -1 when the server sends no Content-Length, and then progress lines carry no
            // percentage.
            tot_len = conn.getContentLengthLong();
            if (tot_len > 0) {
                System.out.println("总大小 " + tot_len + "\n");
            }
            InputStream is =conn.getInputStream();
            fos = new FileOutputStream(fnsaveto);
            long timenow;
            // read returns -1 at end of stream. Since the buffer is non-empty it never returns 0,
            // so the loop stops only at end of stream.
            while ((readed=is.read(buf))>0){

                fos.write(buf, 0, readed);
                total_size += readed;
                timenow = System.currentTimeMillis();
                if (timenow - begintime > 2000) {
                    // 超过2秒提示信息
                    is_show_progress = true;
                }
                // Resetting begintime to the time of this report spaces reports over 2000 ms
                // apart, measured from the last one.
                if (is_show_progress) {
                    is_show_progress = false;
                    begintime = timenow;
                    if (tot_len > 0) {
                        // Multiplying before dividing keeps integer precision, e.g. 1048576 of
                        // 4194304 bytes gives 104857600 / 4194304 = 25.
                        long vol = (total_size*100) / tot_len;
                        System.out.println("已下载 "+total_size+" 字节(%" + vol  + ")\n");
                    } else {
                        System.out.println("已下载 "+total_size+" 字节\n");
                    }
                }
            }
            fos.close();
            is.close();

            System.out.println("总下载 "+total_size+"\n");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            total_size = 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            total_size = 0;
        }

        finally
        {
            // conn is set once openConnection succeeds, so disconnect runs on both the success and
            // failure paths after that point.
            if(conn != null)
            {
                conn.disconnect();
            }
        }
        return total_size;
    }

    // dohttpsget返回值是包含结果的字符串
    public static String dohttpsget(String httpsurl) {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(httpsurl);
            conn = (HttpsURLConnection) url.openConnection();
            // 设置超时间为5秒
            conn.setReadTimeout(5*1000);
            // 设置请求方式为get
            conn.setRequestMethod("GET");
            InputStream is =conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void main(String[] args) {
        if ((args.length < 1) ||
            ("-h".equals(args[0])) || ("--help".equals(args[0]))) {
            System.out.println("usage:");
            System.out.println("adb shell app_process   -Djava.class.path=/sdcard/dvkhttpsget.dex  <curr_work_dir>  dvkhttpsget  <uri> [path_save_to]");
            System.out.println("adb shell app_process64 -Djava.class.path=/sdcard/dvkhttpsget.dex  <curr_work_dir>  dvkhttpsget  <uri> [path_save_to]");
            System.exit(0);
        }
        // With two or more arguments the file mode is used, extra arguments are ignored and the
        // returned byte count is discarded.
        if (args.length >= 2) {
            // 有第2参数，第1个参数为uri，第2个参数为保存到文件名
            dohttpsget(args[0], args[1]);
            System.exit(0);
        }
        else if (args.length >= 1) {
            // 没有第2参数，下载并返回字符串
            String ss = dohttpsget(args[0]);
            // If the fetch failed, ss is null and this prints "null".
            System.out.println(ss);
            System.exit(0);
        }

        System.exit(0);
    }
}
