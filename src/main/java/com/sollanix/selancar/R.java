package com.sollanix.selancar;

/**
 * ID sumber daya aplikasi.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int bilah = 0x7f0a004a;
        public static int tombolTab = 0x7f0a014c;
        public static int tombolUnduh = 0x7f0a014d;
        public static int pengalihMenu = 0x7f0a00ef;
        public static int kabar = 0x7f0a00b0;
        public static int kabarAksi1 = 0x7f0a00b1;
        public static int kabarAksi2 = 0x7f0a00b2;
        public static int kabarTeks = 0x7f0a00b3;
        public static int pembaruan = 0x7f0a00e8;
        public static int pembaruanTeks = 0x7f0a00e9;
        public static int pembaruanTombol = 0x7f0a00ea;
        public static int pembaruanTutup = 0x7f0a00eb;
        public static int layar = 0x7f0a00c0;
        public static int jumlahTab = 0x7f0a00af;
        public static int unduhan = 0x7f0a0151;

        public static int akar = 0x7f0a003e;
        public static int alamat = 0x7f0a0042;
        public static int akarMusik = 0x7f0a003f;
        public static int sSampul = 0x7f0a0108;
        public static int sJudul = 0x7f0a0101;
        public static int sPenyanyi = 0x7f0a0107;
        public static int sSumberLirik = 0x7f0a010a;
        public static int sTotal = 0x7f0a010e;
        public static int akarPemutar = 0x7f0a0040;
        public static int akarPutar = 0x7f0a0041;
        public static int sSebelum = 0x7f0a0109;
        public static int sMain = 0x7f0a0104;
        public static int sBerikut = 0x7f0a00fe;
        public static int sKini = 0x7f0a0102;
        public static int kemajuan = 0x7f0a00b8;
        public static int sLirikKecil = 0x7f0a0103;
        public static int sAsal = 0x7f0a00fd;
        public static int sAcak = 0x7f0a00fb;
        public static int sAcakIkon = 0x7f0a00fc;
        public static int sUlangIkon = 0x7f0a0112;
        public static int sTurun = 0x7f0a010f;
        public static int sMenu = 0x7f0a0105;
        public static int sUlang = 0x7f0a0111;
        public static int sUlangSatu = 0x7f0a0113;
        public static int sTombolAntrean = 0x7f0a010b;
        public static int sTombolLirik = 0x7f0a010c;
        public static int sTombolTidur = 0x7f0a010d;

        public static int pengalih = 0x7f0a00ec;
        public static int pengalihBaru = 0x7f0a00ed;
        public static int pengalihJumlah = 0x7f0a00ee;
        public static int kendali = 0x7f0a00ba;
        public static int vGaris = 0x7f0a0157;
        public static int vCepat = 0x7f0a0156;
        public static int vJudul = 0x7f0a0158;
        public static int vPutarLayar = 0x7f0a0161;
        public static int vKembali = 0x7f0a0159;
        public static int vMundur = 0x7f0a0160;
        public static int vMain = 0x7f0a015e;
        public static int vMaju = 0x7f0a015f;
        public static int vUlang = 0x7f0a0163;
        public static int vKunci = 0x7f0a015a;
        public static int vWaktu = 0x7f0a0164;
        public static int vLatar = 0x7f0a015d;
        public static int vSub = 0x7f0a0162;
        public static int gembok = 0x7f0a009f;
        public static int vBukaKunci = 0x7f0a0155;
        public static int vLanjut = 0x7f0a015b;
        public static int vLanjutTeks = 0x7f0a015c;
        public static int gambarVideo = 0x7f0a009e;
        public static int penunjukIkon = 0x7f0a00f1;
        public static int penunjukIsi = 0x7f0a00f2;
        public static int penunjuk = 0x7f0a00f0;
        public static int perisai = 0x7f0a00f3;
        public static int sPanelLirik = 0x7f0a0106;
        public static int sDaftarLirik = 0x7f0a00ff;
        public static int sTutupLirik = 0x7f0a0110;
        public static int mini = 0x7f0a00d7;
        public static int miniGaris = 0x7f0a00d8;
        public static int miniSampul = 0x7f0a00dc;
        public static int miniJudul = 0x7f0a00d9;
        public static int miniPenyanyi = 0x7f0a00db;
        public static int miniMain = 0x7f0a00da;
        public static int barisAtas = 0x7f0a0048;
        public static int menu = 0x7f0a00d4;
        public static int jumlah = 0x7f0a00ae;
        public static int maju = 0x7f0a00d1;
        public static int kembali = 0x7f0a00b9;
        public static int laguSampul = 0x7f0a00bf;
        public static int laguJudul = 0x7f0a00bd;
        public static int laguKet = 0x7f0a00be;
        public static int laguDurasi = 0x7f0a00bc;
        public static int sGaris = 0x7f0a0100;
        public static int mChip = 0x7f0a00c9;
        public static int infoGeser = 0x7f0a00aa;
        public static int kisiTab = 0x7f0a00bb;
        public static int kartuGambar = 0x7f0a00b4;
        public static int kartuHuruf = 0x7f0a00b5;
        public static int kartuTutup = 0x7f0a00b7;
        public static int kartuJudul = 0x7f0a00b6;
        public static int mPutarSemua = 0x7f0a00cf;
        public static int mJudul = 0x7f0a00cb;
        public static int mKet = 0x7f0a00cd;
        public static int mDaftar = 0x7f0a00ca;
        public static int mKosong = 0x7f0a00ce;
        public static int mTombolCari = 0x7f0a00d0;
        public static int mCari = 0x7f0a00c8;
        public static int mAksi = 0x7f0a00c7;
        public static int mAcak = 0x7f0a00c6;
        public static int mKembali = 0x7f0a00cc;
    }

    public static final class layout {
        private layout() {}
        public static int utama = 0x7f0d004a;
        public static int kartu_tab = 0x7f0d002a;

        public static int musik = 0x7f0d0034;
        public static int pemutar = 0x7f0d0044;
        public static int sedang_diputar = 0x7f0d0045;
        public static int mini_pemutar = 0x7f0d0033;
        public static int baris_lagu = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ikon_depan = 0x7f0800e9;
        public static int ikon_latar = 0x7f0800ea;
        public static int gradasi_atas = 0x7f0800c5;
        public static int gradasi_bawah = 0x7f0800c6;
        public static int tombol_garis = 0x7f080151;
        public static int batang_tegak = 0x7f080052;
        public static int bulat_ombak = 0x7f08005b;
        public static int bulat_pemutar = 0x7f08005c;
        public static int chip = 0x7f08005d;
        public static int gambar_tab = 0x7f0800c2;
        public static int kotak_alamat = 0x7f0800ed;
        public static int kotak_gelap = 0x7f0800ee;
        public static int kotak_kabar = 0x7f0800ef;
        public static int kotak_mini = 0x7f0800f0;
        public static int ik_cari = 0x7f0800d1;
        public static int ik_gembok = 0x7f0800d2;
        public static int ik_kembali = 0x7f0800d4;
        public static int ik_antrean = 0x7f0800cf;
        public static int ik_turun = 0x7f0800e2;
        public static int ik_unduh = 0x7f0800e5;
        public static int ik_unduh_gelap = 0x7f0800e6;
        public static int pil_pemutar = 0x7f08014d;
        public static int pil_unduh = 0x7f08014e;
        public static int sampul_kosong = 0x7f08014f;
        public static int kotak_tab = 0x7f0800f1;
        public static int kotak_tab_nyala = 0x7f0800f2;
        public static int lencana = 0x7f0800f3;
        public static int kartu_tab = 0x7f0800eb;
        public static int kartu_tab_aktif = 0x7f0800ec;
        public static int ik_perisai = 0x7f0800dd;
        public static int ik_tambah = 0x7f0800e0;
        public static int ik_maju = 0x7f0800d8;
        public static int ik_putar_layar = 0x7f0800de;
        public static int ik_sebelum = 0x7f0800df;
        public static int ik_berikut = 0x7f0800d0;
        public static int ik_main = 0x7f0800d7;
        public static int ik_jeda = 0x7f0800d3;
        public static int ik_maju10 = 0x7f0800d9;
        public static int ik_mundur10 = 0x7f0800db;
        public static int ik_volume = 0x7f0800e7;
        public static int ik_musik_putih = 0x7f0800dc;
        public static int ik_kunci = 0x7f0800d5;
        public static int ik_lirik = 0x7f0800d6;
        public static int ik_terang = 0x7f0800e1;
        public static int ik_menu = 0x7f0800da;
        public static int ik_tutup = 0x7f0800e3;
        public static int ik_ulang = 0x7f0800e4;
        public static int ik_waktu = 0x7f0800e8;
        public static int ik_acak = 0x7f0800ce;
    }

    public static final class color {
        private color() {}
        public static int laut = 0x7f06004a;
        public static int laut_2 = 0x7f06004b;
        public static int karang = 0x7f060049;
        public static int ombak = 0x7f06005b;
        public static int buih = 0x7f060027;
        public static int garis = 0x7f060046;
        public static int ombak_redam = 0x7f06005c;
        public static int ombak_tua = 0x7f06005d;
        public static int redup = 0x7f060066;
    }

    public static final class style {
        private style() {}
        public static int Tema = 0x7f1200dd;
        public static int Tema_Pemutar = 0x7f1200de;
        public static int Dialog = 0x7f1200a1;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }
}
