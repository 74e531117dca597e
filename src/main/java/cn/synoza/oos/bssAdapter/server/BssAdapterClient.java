package cn.synoza.oos.bssAdapter.server;

import cn.synoza.oos.bssAdapter.userpackage.UserCustomerFile;
import cn.synoza.oos.common.http.BssClient;
import cn.synoza.oos.common.http.OOSContext;
import cn.synoza.oos.common.http.auth.Credentials;
import cn.synoza.oos.server.conf.BssAdapterConfig;
import cn.synoza.oos.server.conf.BssConfig;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

/** The billing adapter's calls to the billing service, through BssClient with the local pool's keys. */
public class BssAdapterClient {
    /**
     * Sends each file of the offline order bill: PUT /offlineorderbill/<file name>. An answer other
     * than 200 is an IOException.
     */
    public static void uploadOfflineOrderBillFile(UserCustomerFile aFile) throws IOException {
        BssClient client = new BssClient(new Credentials(BssAdapterConfig.localPool.ak,
                BssAdapterConfig.localPool.getSK()), OOSContext.OOSContextBuilder.builder().build());
        for (File file : aFile.getFiles()) {
            HttpPut put = new HttpPut(BssConfig.endpoint + "/offlineorderbill/" + file.getName());
            put.setEntity(new FileEntity(file));
            try (CloseableHttpResponse response = client.exec(put)) {
                EntityUtils.consume(response.getEntity());
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("billing service answered " + response.getStatusLine() + " to " + file);
                }
            }
        }
    }
}
