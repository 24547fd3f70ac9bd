package app.pos;

/**
 * Z13 reply: status, RSA hash and working key check value.
 */
public class HashResult {
    public String status;
    public String hashRsa;
    public String workingKcv;

    public HashResult(String status, String hashRsa, String workingKcv) {
        this.status = status;
        this.hashRsa = hashRsa;
        this.workingKcv = workingKcv;
    }
}
