/*
 * Stand-in server lisensi Selancar Pro (pengganti Pro.DASAR untuk uji dan percobaan lokal).
 * Bukan server sungguhan: ia selalu menolak. Tidak membuat kunci, tidak menandatangani token,
 * tidak pernah menemukan pembayaran. /status menjawab ok tanpa token, tanpa promo, tanpa uji
 * coba; semua jalur lain menjawab {"ok": false, "galat": "..."}.
 *
 * Jalankan: java stubs/lisensi/ServerLisensi.java <port>   (mendengar di 127.0.0.1)
 * Aplikasi (build debuggable) memakainya bila files/dasar-uji.txt berisi http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ServerLisensi {

    /** Jawaban penolakan per jalur POST yang dipanggil Pro.kt. */
    static final Map<String, String> TOLAK = Map.of(
        "/pesan", "Pembayaran QRIS belum bisa dibuat. Coba lagi nanti.",
        "/sudah-bayar", "Pembayaran belum ditemukan. Coba lagi beberapa menit lagi.",
        "/klaim-promo", "Promo sudah tidak tersedia.",
        "/uji", "Uji coba tidak tersedia untuk perangkat ini.",
        "/aktifkan", "Kode hadiah tidak dikenal atau sudah dipakai."
    );

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServerLisensi::jawab);
        server.start();
        System.out.println("ServerLisensi (stand-in, selalu menolak) di http://127.0.0.1:" + port);
    }

    static void jawab(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        String jalur = x.getRequestURI().getPath();
        String isi;
        if (jalur.equals("/status")) {
            // Harga dan tombol QRIS tampil dari sini; tanpa token, promo, atau uji coba.
            isi = "{\"ok\": true, \"harga\": 45000, \"promo\": {\"aktif\": false}, \"ujiTersedia\": false, \"cabut\": false}";
        } else {
            String galat = TOLAK.getOrDefault(jalur, "Jalur tidak dikenal.");
            isi = "{\"ok\": false, \"galat\": \"" + galat + "\"}";
        }
        byte[] b = isi.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
